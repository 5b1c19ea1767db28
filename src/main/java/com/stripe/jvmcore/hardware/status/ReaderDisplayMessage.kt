package com.stripe.jvmcore.hardware.status

/**
 * Prompts to show the cardholder while the reader waits for or reads a card.
 */
enum class ReaderDisplayMessage {
    RETRY_CARD,
    INSERT_CARD,
    INSERT_OR_SWIPE_CARD,
    SWIPE_CARD,
    REMOVE_CARD,
    MULTIPLE_CONTACTLESS_CARDS_DETECTED,
    TRY_ANOTHER_READ_METHOD,
    TRY_ANOTHER_CARD,
    CARD_REMOVED_TOO_EARLY,
    CHECK_MOBILE_DEVICE,
}
