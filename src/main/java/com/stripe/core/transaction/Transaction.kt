package com.stripe.core.transaction

object Transaction {
    /** What the current transaction collects. */
    enum class Type {
        PAYMENT_METHOD,
        REUSABLE_CARD,
        INTERAC_REFUND,
        SETUP_INTENT,
        TIPPING_SELECTION,
    }

    enum class Error {
        /** The transaction was cancelled before it ended. */
        TERMINATED,
    }
}
