/*
 * Turns each device SDK card mode into the set of entry modes that a ReaderConfiguration carries,
 * so a combined mode becomes a set of several.
 */
package com.stripe.core.bbpos.hardware.emv

import com.stripe.bbpos.sdk.CheckCardMode
import com.stripe.core.hardware.ReaderConfiguration
import com.stripe.core.hardware.ReaderConfiguration.EntryMode

/**
 * Converts the device SDK's card modes into reader configurations.
 */
object CheckCardModeConverter {
    fun toReaderConfiguration(checkCardMode: CheckCardMode): ReaderConfiguration =
        ReaderConfiguration(
            when (checkCardMode) {
                CheckCardMode.SWIPE -> setOf(EntryMode.SWIPE)
                CheckCardMode.INSERT -> setOf(EntryMode.INSERT)
                CheckCardMode.TAP -> setOf(EntryMode.TAP)
                // A combined mode lists each mode it allows; for example, SWIPE_OR_TAP gives
                // {SWIPE, TAP}, and set equality ignores order.
                CheckCardMode.SWIPE_OR_INSERT -> setOf(EntryMode.SWIPE, EntryMode.INSERT)
                CheckCardMode.SWIPE_OR_TAP -> setOf(EntryMode.SWIPE, EntryMode.TAP)
                CheckCardMode.INSERT_OR_TAP -> setOf(EntryMode.INSERT, EntryMode.TAP)
                CheckCardMode.SWIPE_OR_INSERT_OR_TAP ->
                    setOf(EntryMode.SWIPE, EntryMode.INSERT, EntryMode.TAP)
            }
        )
}
