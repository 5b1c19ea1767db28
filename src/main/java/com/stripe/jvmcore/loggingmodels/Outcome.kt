/*
 * Describes how a timed call ended, as given to MetricLogger.endTimedMetric: success, an
 * application error with an integer code, or a transport error with an RpcEC.
 */
package com.stripe.jvmcore.loggingmodels

import com.stripe.proto.net.rpc.base.RpcEC

/** How a timed call ended. */
sealed class Outcome {
    data object Ok : Outcome()

    data class RpcApplicationError(val errorCode: Int) : Outcome() {
        companion object {
            fun toOutcome(errorCode: Int): Outcome = RpcApplicationError(errorCode)
        }
    }

    data class RpcTransportError(val errorCode: RpcEC) : Outcome() {
        companion object {
            fun toOutcome(errorCode: RpcEC): Outcome = RpcTransportError(errorCode)
        }
    }
}
