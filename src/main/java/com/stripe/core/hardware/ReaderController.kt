package com.stripe.core.hardware

import com.stripe.core.hardware.tipping.TipConfigResult

/**
 * Commands sent to the connected card reader. Handed in by the SDK's caller.
 */
interface ReaderController {
    fun connect(reader: Reader)

    /** Starts waiting for a card in the ways [readerConfiguration] allows. */
    fun enable(readerConfiguration: ReaderConfiguration)

    fun disable()

    /** Shows the customer the tip options of a validated [tipConfig]. */
    fun startTippingSelection(readerConfiguration: ReaderConfiguration, tipConfig: TipConfigResult)
}
