/*
 * Wraps each server RPC call with a trace and a timed metric. preCallAction starts both and
 * returns them bundled in a PendingCall. The server must pass that same payload to postCallAction,
 * which ends them according to the result. Success and the two error kinds each end the trace only
 * when their shouldLogTrace is set, but they always end the metric with a matching outcome. Any
 * other result kind returns before the metric or trace is ended.
 */
package com.stripe.core.logginginterceptors

import com.squareup.wire.Message
import com.stripe.jvmcore.crpcserver.CrpcRequestContext
import com.stripe.jvmcore.crpcserver.CrpcResult
import com.stripe.jvmcore.crpcserver.ServiceLogger
import com.stripe.jvmcore.logginginterceptors.PendingCall
import com.stripe.jvmcore.loggingmodels.MetricLogger
import com.stripe.jvmcore.loggingmodels.Outcome
import com.stripe.jvmcore.loggingmodels.Trace
import com.stripe.jvmcore.loggingmodels.TraceLogger
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TraceLoggingCrpcServerInterceptor @Inject constructor(
    private val metricLogger: MetricLogger,
    private val traceLogger: TraceLogger
) : ServiceLogger<PendingCall> {
    companion object {
        /**
         * Every timed metric from this interceptor shares this domain, which groups server-side
         * RPC timings apart from other metrics.
         */
        private const val METRIC_DOMAIN = "rpc_server"
    }

    override fun <M : Message<M, *>> preCallAction(
        service: String,
        method: String,
        request: M,
        context: CrpcRequestContext
    ): PendingCall {
        // Only the serial number, session and action IDs are carried into the trace. When the
        // request has no trace context, the trace is started with a null context.
        val traceContext = context.traceContext
            ?.let {
                Trace.Context(
                    serialNumber = it.serialNumber,
                    sessionId = it.sessionId,
                    actionId = it.actionId
                )
            }
        val trace = traceLogger.startTrace(
            service = service,
            method = method,
            request = request,
            context = traceContext
        )
        val metric = metricLogger.startTimedMetric(
            domain = METRIC_DOMAIN,
            service = service,
            method = method
        )

        return PendingCall(trace, metric)
    }

    override fun <M : Message<M, *>> postCallAction(
        service: String,
        method: String,
        result: CrpcResult<out M>,
        payload: PendingCall
    ) {
        var outcome: Outcome
        when (result) {
            is CrpcResult.Success -> {
                // This flag controls only the trace. The metric is still ended below with
                // Outcome.Ok.
                if (result.shouldLogTrace) {
                    traceLogger.endTraceWithSuccess(payload.trace, result.content)
                }
                outcome = Outcome.Ok
            }
            is CrpcResult.ApplicationError -> {
                if (result.shouldLogTrace) {
                    // The trace gets the error code as a string, while the outcome below keeps the
                    // raw code through toOutcome.
                    traceLogger.endTraceWithErrorMessage(payload.trace, result.errorMessage, result.errorCode.toString())
                }
                outcome = Outcome.RpcApplicationError.toOutcome(result.errorCode)
            }
            is CrpcResult.RpcError -> {
                if (result.shouldLogTrace) {
                    traceLogger.endTraceWithErrorMessage(payload.trace, result.errorMessage, result.errorCode.toString())
                }
                // Transport failures map to a separate outcome family from application errors, so
                // metrics can tell them apart.
                outcome = Outcome.RpcTransportError.toOutcome(result.errorCode)
            }
            else -> {
                // Returning here skips endTimedMetric, so neither the metric nor the trace is
                // closed for this result.
                return
            }
        }
        metricLogger.endTimedMetric(payload.metric, outcome)
    }
}
