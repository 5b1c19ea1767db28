package com.stripe.jvmcore.crpcserver

import com.squareup.wire.Message

/** A service that answers RPC requests by method name. */
interface CrpcService {
    val serviceName: String

    /** An empty request of the type the method takes, or null for an unknown method. */
    fun getMessage(method: String): Message<*, *>?

    fun handleRequest(
        method: String,
        request: Message<*, *>,
        requestContext: CrpcRequestContext,
    ): CrpcResult<Message<*, *>>

    /** The loggers called before and after each request; the service's owner hands them in. */
    fun getLoggers(): List<ServiceLogger<Any?>>
}
