package com.stripe.jvmcore.loggingmodels

/**
 * One started trace: the service and method it belongs to, and the context of the request that
 * started it when there was one.
 */
data class Trace(
    val service: String,
    val method: String,
    val context: Context? = null
) {
    /** Ties a trace to the reader session and action it was recorded in. */
    data class Context(
        val serialNumber: String,
        val sessionId: String,
        val actionId: String
    )
}
