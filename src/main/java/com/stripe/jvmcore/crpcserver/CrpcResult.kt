package com.stripe.jvmcore.crpcserver

import com.stripe.proto.net.rpc.base.RpcEC

/** The result of one RPC call; shouldLogTrace false keeps the call's trace from being ended. */
sealed class CrpcResult<out T> {
    abstract val shouldLogTrace: Boolean

    data class Success<out T>(
        val content: T,
        override val shouldLogTrace: Boolean = true
    ) : CrpcResult<T>()

    /** The service handled the call and answered with an error of its own. */
    data class ApplicationError(
        val errorCode: Int,
        val errorMessage: String,
        override val shouldLogTrace: Boolean = true
    ) : CrpcResult<Nothing>()

    /** The call could not be handled at the RPC level. */
    data class RpcError(
        val errorCode: RpcEC,
        val errorMessage: String,
        override val shouldLogTrace: Boolean = true
    ) : CrpcResult<Nothing>()
}
