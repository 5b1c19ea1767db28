/*
 * Drives TraceLoggingCrpcServerInterceptor with fakes that record each trace and metric call.
 * preCallAction starts a trace and a timed metric and returns both in a call object.
 * postCallAction ends them according to the kind of result.
 */
package com.stripe.core.logginginterceptors

import com.squareup.wire.Message
import com.stripe.jvmcore.crpcserver.CrpcRequestContext
import com.stripe.jvmcore.crpcserver.CrpcResult
import com.stripe.jvmcore.loggingmodels.MetricLogger
import com.stripe.jvmcore.loggingmodels.Outcome
import com.stripe.jvmcore.loggingmodels.TimedMetric
import com.stripe.jvmcore.loggingmodels.Trace
import com.stripe.jvmcore.loggingmodels.TraceLogger
import com.stripe.proto.net.rpc.base.RpcEC
import com.stripe.proto.terminal.clientlogger.pub.api.ReportEventRequest
import com.stripe.proto.terminal.clientlogger.pub.api.ReportEventResponse
import org.junit.Assert.assertEquals
import org.junit.Test

class TraceLoggingCrpcServerInterceptorTest {
    private val traces = mutableListOf<String>()
    private val metrics = mutableListOf<Any>()

    private val interceptor = TraceLoggingCrpcServerInterceptor(
        object : MetricLogger {
            override fun startTimedMetric(domain: String, service: String, method: String) =
                TimedMetric(domain, service, method, 0L).also { metrics += it }
            override fun endTimedMetric(metric: TimedMetric, outcome: Outcome) { metrics += outcome }
        },
        object : TraceLogger {
            override fun startTrace(service: String, method: String, request: Message<*, *>, context: Trace.Context?) =
                Trace(service, method, context).also { traces += "start $method $context" }
            override fun endTraceWithSuccess(trace: Trace, response: Message<*, *>?, tags: Map<String, String>?) {
                traces += "success ${trace.method} ${response?.javaClass?.simpleName}"
            }
            override fun endTraceWithErrorMessage(trace: Trace, errorMessage: String, errorCode: String?) {
                traces += "error ${trace.method} $errorMessage $errorCode"
            }
        }
    )

    @Test
    fun preCallStartsTraceWithRequestContextAndTimedMetric() {
        val context = CrpcRequestContext(CrpcRequestContext.TraceContext("SN1", "session", "action"))
        val call = interceptor.preCallAction("svc", "m", ReportEventRequest(), context)
        interceptor.preCallAction("svc", "n", ReportEventRequest(), CrpcRequestContext())

        // The three trace-context values pass into Trace.Context in the same order.
        assertEquals(Trace("svc", "m", Trace.Context("SN1", "session", "action")), call.trace)
        assertEquals(listOf("start m ${call.trace.context}", "start n null"), traces)
        // Server-side metrics use the domain rpc_server with the call's service and method.
        assertEquals(TimedMetric("rpc_server", "svc", "m", 0L), call.metric)
    }

    @Test
    fun postCallEndsTraceAndMetricByResultKindAndLeavesTraceOpenWhenNotLogged() {
        // Each case pairs a result with the expected trace line, or null for none, and the metric
        // outcome. Application errors pass their code as the error code, and transport errors pass
        // the RpcEC name. A result built with false as its last argument leaves the trace open,
        // yet its metric still ends.
        val cases = listOf(
            Triple(CrpcResult.Success(ReportEventResponse()), "success m ReportEventResponse", Outcome.Ok),
            Triple(CrpcResult.ApplicationError(7, "boom"), "error m boom 7", Outcome.RpcApplicationError(7)),
            Triple(
                CrpcResult.RpcError(RpcEC.BAD_REQUEST, "bad"), "error m bad BAD_REQUEST",
                Outcome.RpcTransportError(RpcEC.BAD_REQUEST)
            ),
            Triple(CrpcResult.ApplicationError(7, "boom", false), null, Outcome.RpcApplicationError(7)),
            Triple(CrpcResult.Success(ReportEventResponse(), false), null, Outcome.Ok),
        )
        for ((result, trace, outcome) in cases) {
            val call = interceptor.preCallAction("svc", "m", ReportEventRequest(), CrpcRequestContext())
            // The lists are cleared after preCallAction so that only what postCallAction records
            // is compared.
            traces.clear(); metrics.clear()
            interceptor.postCallAction("svc", "m", result, call)
            assertEquals(listOfNotNull(trace), traces)
            assertEquals(listOf(outcome), metrics)
        }
    }
}
