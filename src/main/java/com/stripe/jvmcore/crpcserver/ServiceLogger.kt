package com.stripe.jvmcore.crpcserver

import com.squareup.wire.Message

/** Called around each request; what preCallAction returns is handed back to postCallAction. */
interface ServiceLogger<T> {
    fun <M : Message<M, *>> preCallAction(
        service: String,
        method: String,
        request: M,
        context: CrpcRequestContext
    ): T

    fun <M : Message<M, *>> postCallAction(
        service: String,
        method: String,
        result: CrpcResult<out M>,
        payload: T
    )
}
