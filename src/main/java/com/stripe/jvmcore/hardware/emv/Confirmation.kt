package com.stripe.jvmcore.hardware.emv

/** A choice or entry the reader waits on before the transaction goes on. */
sealed class Confirmation {
    object ApplicationSelection : Confirmation()

    object AccountSelection : Confirmation()

    object LanguageSelection : Confirmation()

    /** PIN entry; [error] is set when the entered PIN was refused. */
    data class Pin(val error: Error? = null) : Confirmation() {
        enum class Error {
            WRONG_LENGTH,
            INCORRECT,
        }
    }
}
