/*
 * Checks that TerminalErrorHandler.onFailure reports a TerminalException as three strings: the
 * error code name, a message built from code, message, API error and cause, and the stack trace.
 */
package mek.stripeterminal.plugin

import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.external.models.TerminalException.TerminalErrorCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TerminalErrorHandlerTest {
    @Test
    fun onFailureSendsCodeComposedMessageAndStackTrace() {
        val sent = mutableListOf<String>()
        val handler = object : TerminalErrorHandler({ code, message, details -> sent += listOf(code, message, details) }) {}
        val cause = IllegalStateException("socket closed")

        handler.onFailure(TerminalException(TerminalErrorCode.READER_BUSY, "busy", cause, apiError = "api_err"))

        assertEquals("READER_BUSY", sent[0])
        // Each part sits on its own line, in the order code with message, Message, ApiError,
        // Cause.
        assertEquals("READER_BUSY: busy\nMessage: busy\nApiError: api_err\nCause: $cause", sent[1])
        // The details are the full stack trace, headed by the exception and carrying its cause.
        assertTrue(sent[2].startsWith(TerminalException::class.java.name + ": busy"))
        assertTrue(sent[2].contains("Caused by: $cause"))
    }
}
