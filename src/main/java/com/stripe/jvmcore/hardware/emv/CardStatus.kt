package com.stripe.jvmcore.hardware.emv

/** What the reader last reported about the card in its slot or field. */
enum class CardStatus {
    NO_CARD,
    CARD_IDLE,
    CARD_PROCESSING,
    CARD_NOT_WORKING,
}
