package com.stripe.core.hardware

/** How the reader is set up to take a card: the ways a customer may present it. */
data class ReaderConfiguration(val entryModes: Set<EntryMode>) {
    enum class EntryMode {
        SWIPE,
        INSERT,
        TAP,
    }
}
