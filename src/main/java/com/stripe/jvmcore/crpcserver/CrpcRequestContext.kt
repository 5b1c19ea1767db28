package com.stripe.jvmcore.crpcserver

/** What travels with a request besides its message. */
data class CrpcRequestContext(
    val traceContext: TraceContext? = null
) {
    data class TraceContext(
        val serialNumber: String,
        val sessionId: String,
        val actionId: String
    )
}
