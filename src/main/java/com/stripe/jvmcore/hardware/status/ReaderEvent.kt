package com.stripe.jvmcore.hardware.status

/**
 * Card events the reader reports.
 */
enum class ReaderEvent {
    CARD_INSERTED,
    CARD_REMOVED,
}
