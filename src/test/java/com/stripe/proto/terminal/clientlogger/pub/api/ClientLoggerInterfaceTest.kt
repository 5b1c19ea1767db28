/*
 * Checks how ClientLoggerInterface dispatches a request by method name. A fake ServiceLogger and
 * an anonymous service subclass both write into the shared calls list, so the order of entries
 * shows the order of calls. The service answers every method with an empty response. The first
 * test runs all seven method names through getMessage and handleRequest. It expects the pre-call
 * logger first, then the handler, then the post-call logger, which gets back what the pre-call
 * logger returned. The second test checks that an unknown name is refused before any logger runs.
 */
package com.stripe.proto.terminal.clientlogger.pub.api

import com.squareup.wire.Message
import com.stripe.jvmcore.crpcserver.CrpcRequestContext
import com.stripe.jvmcore.crpcserver.CrpcResult
import com.stripe.jvmcore.crpcserver.ServiceLogger
import com.stripe.proto.net.rpc.base.RpcEC
import org.junit.Assert.assertEquals
import org.junit.Test

class ClientLoggerInterfaceTest {
    /**
     * Filled by both the logger and the handlers. JUnit makes a new test instance for each test,
     * so every test starts with this list empty.
     */
    private val calls = mutableListOf<String>()

    private val logger = object : ServiceLogger<Any?> {
        // The returned "ctx-<method>" string is what the dispatcher must pass to postCallAction as
        // payload. For example, the entry "post reportEvent ctx-reportEvent" proves the payload
        // made the round trip.
        override fun <M : Message<M, *>> preCallAction(
            service: String, method: String, request: M, context: CrpcRequestContext
        ): Any? = "ctx-$method".also { calls += "pre $service $method" }

        override fun <M : Message<M, *>> postCallAction(
            service: String, method: String, result: CrpcResult<out M>, payload: Any?
        ) { calls += "post $method $payload" }
    }

    private val service = object : ClientLoggerInterface() {
        override fun getLoggers() = listOf(logger)
        // Records the request's simple class name, so the test can match the handler that ran
        // against the request that getMessage built.
        private fun <T> answer(request: Any, response: T): CrpcResult<T> =
            CrpcResult.Success(response).also { calls += "handle ${request.javaClass.simpleName}" }
        override suspend fun reportEvent(request: ReportEventRequest, requestContext: CrpcRequestContext) =
            answer(request, ReportEventResponse())
        override suspend fun reportTrace(request: ReportTraceRequest, requestContext: CrpcRequestContext) =
            answer(request, ReportTraceResponse())
        override suspend fun reportLogEvents(request: ReportLogEventsRequest, requestContext: CrpcRequestContext) =
            answer(request, ReportLogEventsResponse())
        override suspend fun reportHealthMetric(request: ReportHealthMetricRequest, requestContext: CrpcRequestContext) =
            answer(request, ReportHealthMetricResponse())
        override suspend fun reportObservabilityData(request: ReportObservabilityDataRequest, requestContext: CrpcRequestContext) =
            answer(request, ReportObservabilityDataResponse())
        override suspend fun createUpload(request: CreateUploadRequest, requestContext: CrpcRequestContext) =
            answer(request, CreateUploadResponse())
        override suspend fun completeUpload(request: CompleteUploadRequest, requestContext: CrpcRequestContext) =
            answer(request, CompleteUploadResponse())
    }

    @Test
    fun eachMethodReachesItsHandlerBetweenTheLoggers() {
        val methods = listOf(
            "reportEvent", "reportTrace", "reportLogEvents", "reportHealthMetric",
            "reportObservabilityData", "createUpload", "completeUpload"
        )
        for (method in methods) {
            // Cleared for each method, so each assertion sees the trace of only one request.
            calls.clear()
            // Builds an empty request for the method name; the !! fails the test at once if the
            // name is not known.
            val request = service.getMessage(method)!!
            val result = service.handleRequest(method, request, CrpcRequestContext())
            val requestName = request.javaClass.simpleName
            // For "reportTrace" the expected list is "pre ClientLoggerApi reportTrace", "handle
            // ReportTraceRequest", "post reportTrace ctx-reportTrace". The service name passed to
            // the logger comes from the dispatcher, not from this test.
            assertEquals(
                listOf("pre ClientLoggerApi $method", "handle $requestName", "post $method ctx-$method"),
                calls
            )
            val content = (result as CrpcResult.Success).content
            // The response type is derived from the request name, for example ReportEventRequest
            // becomes ReportEventResponse.
            assertEquals(requestName.replace("Request", "Response"), content.javaClass.simpleName)
        }
    }

    @Test
    fun unknownMethodIsRefusedWithBadRequestNamingIt() {
        // "ReportEvent" differs from "reportEvent" only in case, so this shows that method lookup
        // is case-sensitive. The error message names the rejected method.
        val result = service.handleRequest("ReportEvent", ReportEventRequest(), CrpcRequestContext())
        assertEquals(
            CrpcResult.RpcError(RpcEC.BAD_REQUEST, "Unable to handle RPC request, method not found: ReportEvent", true),
            result
        )
        // No entries means neither logger nor any handler ran for the unknown method.
        assertEquals(emptyList<String>(), calls)
    }
}
