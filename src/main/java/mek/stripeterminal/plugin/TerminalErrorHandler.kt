/*
 * Turns a Stripe Terminal failure into three strings for the subclass-supplied handler: the error
 * code's name, a multi-line readable message and the stack trace.
 */
package mek.stripeterminal.plugin

import com.stripe.stripeterminal.external.callable.ErrorCallback
import com.stripe.stripeterminal.external.models.TerminalException

abstract class TerminalErrorHandler(private val handler: ((code: String, message: String, details: String) -> Unit)) :
    ErrorCallback {
    override fun onFailure(e: TerminalException) {
        // The first line is always present, and each non-null field below appends its own labelled
        // line.
        var message = "${e.errorCode}: ${e.errorMessage}"
        if (e.message != null) {
            message += "\nMessage: ${e.message}"
        }
        if (e.paymentIntent != null) {
            message += "\nPaymentIntent: ${e.paymentIntent}"
        }
        if (e.apiError != null) {
            message += "\nApiError: ${e.apiError}"
        }
        if (e.cause != null) {
            message += "\nCause: ${e.cause}"
        }

        // The code is passed on its own so receivers need not parse the message.
        handler(e.errorCode.name, message, e.stackTraceToString())
    }
}
