// Stand-in for the card-reader device SDK: the outcome of a PIN entry on the reader.
package com.stripe.bbpos.sdk

object PinEntryResult {
    enum class Type {
        ENTERED,
        CANCEL,
        TIMEOUT,
        BYPASS,
        WRONG_PIN_LENGTH,
        INCORRECT_PIN,
        PIN_ENTRY_RESULT_UNKNOWN,
    }
}
