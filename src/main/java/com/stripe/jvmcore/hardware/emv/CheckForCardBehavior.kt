package com.stripe.jvmcore.hardware.emv

/**
 * How a reader's firmware notices that an inserted card has been removed.
 */
enum class CheckForCardBehavior {
    /** The host polls the reader to learn whether the card is still inserted. */
    POLL_FOR_CARD_REMOVAL,

    /** The reader reports removal by itself. */
    NO_POLLING,
}
