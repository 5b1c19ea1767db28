/*
 * Declares how traces are recorded: startTrace returns a Trace, which is later handed to one of
 * the two end methods, either with a success response and tags or with an error message.
 */
package com.stripe.jvmcore.loggingmodels

import com.squareup.wire.Message

/** Records traces; it is handed in by the SDK's caller. */
interface TraceLogger {
    fun startTrace(
        service: String,
        method: String,
        request: Message<*, *>,
        context: Trace.Context? = null
    ): Trace

    fun endTraceWithSuccess(
        trace: Trace,
        response: Message<*, *>? = null,
        tags: Map<String, String>? = null
    )

    fun endTraceWithErrorMessage(
        trace: Trace,
        errorMessage: String,
        errorCode: String? = null
    )
}
