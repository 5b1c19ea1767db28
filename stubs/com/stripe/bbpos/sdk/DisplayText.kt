// Stand-in for the card-reader device SDK: the texts a reader asks its host to show.
package com.stripe.bbpos.sdk

enum class DisplayText {
    PROCESSING,
    CTL_NO_EMV_APPS,
    CTL_APP_NOT_SUPPORTED,
    CTL_TRANSACTION_LIMIT_EXCEEDED,
    INSERT_OR_SWIPE_CARD,
    INSERT_SWIPE_OR_TRY_ANOTHER_CARD,
    NO_EMV_APPS,
    NOT_ICC_CARD,
    USE_MAG_STRIPE,
    MULTIPLE_CARDS_DETECTED,
    NOT_ACCEPTED,
    REFER_TO_YOUR_PAYMENT_DEVICE,
    PRESENT_CARD_AGAIN,
    INSERT_CARD,
    REMOVE_CARD,
    APPROVED,
}
