// Stand-in for the card-reader device SDK: the outcome of an EMV transaction on the reader.
package com.stripe.bbpos.sdk

object TransactionResult {
    enum class Type {
        APPROVED,
        DECLINED,
        TERMINATED,
        CANCELED_OR_TIMEOUT,
        NOT_ICC,
        CARD_REMOVED,
        CARD_BLOCKED,
        CARD_NOT_SUPPORTED,
        APPLICATION_BLOCKED,
        MULTIPLE_CARDS_DETECTED,
        CONTACTLESS_LIMIT_EXCEEDED,
        DEVICE_ERROR,
    }
}
