/*
 * Lists the reader-independent ways an EMV transaction can end, so callers can tell an approval or
 * a decline apart from the many ways a card read stopped.
 */
package com.stripe.jvmcore.hardware.emv

/**
 * Reader-independent outcomes of an EMV transaction.
 */
object TransactionResult {
    enum class Result {
        APPROVED,
        DECLINED,
        TERMINATED,
        CANCELED_OR_TIMEOUT,
        NOT_ICC,
        ICC_CARD_REMOVED,
        CARD_BLOCKED,
        CARD_NOT_SUPPORTED,
        APPLICATION_BLOCKED,
        MULTIPLE_CARDS_DETECTED,
        CONTACTLESS_LIMIT_EXCEEDED,
        EMPTY_CANDIDATE_LIST,
        INSERT_OR_SWIPE_REQUIRED,
        CHECK_MOBILE_DEVICE,
        DEVICE_ERROR,
    }
}
