// Stand-in for the card-reader device SDK: the outcome of waiting for a card.
package com.stripe.bbpos.sdk

object CheckCardResult {
    enum class Type {
        NO_CARD,
        INSERTED_CARD,
        NOT_ICC,
        BAD_SWIPE,
        MSR,
        MAG_HEAD_FAIL,
        USE_ICC_CARD,
        MANUAL_PAN_ENTRY,
        CARD_NOT_SUPPORTED,
    }
}
