package com.stripe.core.bbpos.hardware

/**
 * Drives the connected card reader through its device SDK.
 */
interface BbposReaderController {
    /** Hard-resets the controller once a transaction is over, ready for the next one. */
    fun refresh()
}
