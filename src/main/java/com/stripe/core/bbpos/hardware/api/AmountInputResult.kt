package com.stripe.core.bbpos.hardware.api

/**
 * The outcome of an amount (tip) entry on the reader's keypad.
 */
enum class AmountInputResult {
    SUCCESS,
    CANCEL,
    TIMEOUT,
    INVALID_AMOUNT,
}
