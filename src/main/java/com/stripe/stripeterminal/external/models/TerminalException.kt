package com.stripe.stripeterminal.external.models

/**
 * A failed operation: its code, a readable message and, where the failure carried them, the
 * payment intent it concerned, the API's error and the underlying cause.
 */
class TerminalException @JvmOverloads constructor(
    val errorCode: TerminalErrorCode,
    val errorMessage: String,
    cause: Throwable? = null,
    val apiError: Any? = null,
    val paymentIntent: Any? = null
) : Exception(errorMessage, cause) {

    enum class TerminalErrorCode {
        CANCELED,
        NOT_CONNECTED_TO_READER,
        READER_BUSY,
        READER_COMMUNICATION_ERROR,
        DECLINED_BY_API,
        UNEXPECTED_SDK_ERROR
    }
}
