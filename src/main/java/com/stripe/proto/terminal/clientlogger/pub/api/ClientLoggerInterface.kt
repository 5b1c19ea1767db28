/*
 * Routes cRPC calls for a client-logging service to abstract suspend handlers that a subclass
 * implements. getMessage maps each method name to an empty request of the matching type.
 * handleRequest takes the same names, casts the request to that type, and wraps the call with
 * every logger from getLoggers. Each private handle function bridges to its suspend counterpart
 * with runBlocking, so a request is served synchronously on the calling thread. The seven names
 * must agree across getMessage, handleRequest and the chosen handler, because a name added to only
 * one `when` falls to null or to the BAD_REQUEST branch.
 */
package com.stripe.proto.terminal.clientlogger.pub.api

import com.squareup.wire.Message
import com.stripe.jvmcore.crpcserver.CrpcRequestContext
import com.stripe.jvmcore.crpcserver.CrpcResult
import com.stripe.jvmcore.crpcserver.CrpcService
import com.stripe.jvmcore.crpcserver.ServiceLogger
import com.stripe.proto.net.rpc.base.RpcEC
import kotlinx.coroutines.runBlocking

/**
 * Subclasses supply only the seven protected suspend methods, while dispatch and logging stay in
 * this class.
 */
public abstract class ClientLoggerInterface : CrpcService {
  override val serviceName: String = "ClientLoggerService"

  /**
   * Implemented by subclasses and reached only through handleReportEvent, so it runs inside
   * runBlocking and any suspension blocks the dispatching thread.
   */
  protected abstract suspend fun reportEvent(request: ReportEventRequest,
      requestContext: CrpcRequestContext): CrpcResult<ReportEventResponse>

  /**
   * runBlocking waits for reportEvent to finish and returns its CrpcResult as is, and each handle
   * function below repeats this pattern for its own method.
   */
  private fun handleReportEvent(request: ReportEventRequest, requestContext: CrpcRequestContext):
      CrpcResult<ReportEventResponse> = runBlocking {
    reportEvent(request, requestContext)
  }

  protected abstract suspend fun reportTrace(request: ReportTraceRequest, requestContext:
      CrpcRequestContext): CrpcResult<ReportTraceResponse>

  private fun handleReportTrace(request: ReportTraceRequest, requestContext: CrpcRequestContext):
      CrpcResult<ReportTraceResponse> = runBlocking {
    reportTrace(request, requestContext)
  }

  protected abstract suspend fun reportLogEvents(request: ReportLogEventsRequest,
      requestContext: CrpcRequestContext): CrpcResult<ReportLogEventsResponse>

  private fun handleReportLogEvents(request: ReportLogEventsRequest, requestContext:
      CrpcRequestContext): CrpcResult<ReportLogEventsResponse> = runBlocking {
    reportLogEvents(request, requestContext)
  }

  protected abstract suspend fun reportHealthMetric(request: ReportHealthMetricRequest,
      requestContext: CrpcRequestContext): CrpcResult<ReportHealthMetricResponse>

  private fun handleReportHealthMetric(request: ReportHealthMetricRequest, requestContext:
      CrpcRequestContext): CrpcResult<ReportHealthMetricResponse> = runBlocking {
    reportHealthMetric(request, requestContext)
  }

  protected abstract suspend fun reportObservabilityData(request: ReportObservabilityDataRequest,
      requestContext: CrpcRequestContext): CrpcResult<ReportObservabilityDataResponse>

  private fun handleReportObservabilityData(request: ReportObservabilityDataRequest, requestContext:
      CrpcRequestContext): CrpcResult<ReportObservabilityDataResponse> = runBlocking {
    reportObservabilityData(request, requestContext)
  }

  protected abstract suspend fun createUpload(request: CreateUploadRequest, requestContext:
      CrpcRequestContext): CrpcResult<CreateUploadResponse>

  private fun handleCreateUpload(request: CreateUploadRequest, requestContext: CrpcRequestContext):
      CrpcResult<CreateUploadResponse> = runBlocking {
    createUpload(request, requestContext)
  }

  protected abstract suspend fun completeUpload(request: CompleteUploadRequest, requestContext:
      CrpcRequestContext): CrpcResult<CompleteUploadResponse>

  private fun handleCompleteUpload(request: CompleteUploadRequest, requestContext:
      CrpcRequestContext): CrpcResult<CompleteUploadResponse> = runBlocking {
    completeUpload(request, requestContext)
  }

  /**
   * Returns a fresh default instance of the request type for a known name, so "createUpload" gives
   * CreateUploadRequest(). Any other string, including one differing only in letter case, gives
   * null.
   */
  public override fun getMessage(method: String): Message<*, *>? {
    return when (method) {
      "reportEvent" -> ReportEventRequest()
      "reportTrace" -> ReportTraceRequest()
      "reportLogEvents" -> ReportLogEventsRequest()
      "reportHealthMetric" -> ReportHealthMetricRequest()
      "reportObservabilityData" -> ReportObservabilityDataRequest()
      "createUpload" -> CreateUploadRequest()
      "completeUpload" -> CompleteUploadRequest()
      else -> null
    }
  }

  /**
   * Each branch runs the same sequence: cast, collect a context from each logger's preCallAction,
   * run the handler, then pass the response and that logger's context to postCallAction. The order
   * matters because postCallAction receives the value preCallAction produced.
   */
  public override fun handleRequest(
    method: String,
    request: Message<*, *>,
    requestContext: CrpcRequestContext,
  ): CrpcResult<Message<*, *>> = when(method) {
    "reportEvent" -> {
      // Throws ClassCastException if a message of another type arrives under this name, and the
      // smart cast lets the typed handler be called below.
      request as ReportEventRequest
      val loggers = getLoggers()
      // The map is keyed by logger, so if getLoggers lists the same logger twice, toMap keeps only
      // the later context.
      val logContexts = loggers.map { logger -> logger to
          logger.preCallAction("ClientLoggerApi", method, request, requestContext) }.toMap()
      // postCallAction runs only if this call returns, so an exception thrown from the handler
      // skips every post-call logger.
      val response = handleReportEvent(request, requestContext)
      // getLoggers is called a second time here, and each logger's context is fetched from
      // logContexts with the logger as key, so a logger absent from that map receives null.
      getLoggers().forEach { logger -> logger.postCallAction("ClientLoggerApi", method, response,
          logContexts[logger]) }
      // The handler's result, success or error, is returned unchanged, because the loggers observe
      // it but do not replace it.
      response
    }
    "reportTrace" -> {
      request as ReportTraceRequest
      val loggers = getLoggers()
      val logContexts = loggers.map { logger -> logger to
          logger.preCallAction("ClientLoggerApi", method, request, requestContext) }.toMap()
      val response = handleReportTrace(request, requestContext)
      getLoggers().forEach { logger -> logger.postCallAction("ClientLoggerApi", method, response,
          logContexts[logger]) }
      response
    }
    "reportLogEvents" -> {
      request as ReportLogEventsRequest
      val loggers = getLoggers()
      val logContexts = loggers.map { logger -> logger to
          logger.preCallAction("ClientLoggerApi", method, request, requestContext) }.toMap()
      val response = handleReportLogEvents(request, requestContext)
      getLoggers().forEach { logger -> logger.postCallAction("ClientLoggerApi", method, response,
          logContexts[logger]) }
      response
    }
    "reportHealthMetric" -> {
      request as ReportHealthMetricRequest
      val loggers = getLoggers()
      val logContexts = loggers.map { logger -> logger to
          logger.preCallAction("ClientLoggerApi", method, request, requestContext) }.toMap()
      val response = handleReportHealthMetric(request, requestContext)
      getLoggers().forEach { logger -> logger.postCallAction("ClientLoggerApi", method, response,
          logContexts[logger]) }
      response
    }
    "reportObservabilityData" -> {
      request as ReportObservabilityDataRequest
      val loggers = getLoggers()
      val logContexts = loggers.map { logger -> logger to
          logger.preCallAction("ClientLoggerApi", method, request, requestContext) }.toMap()
      val response = handleReportObservabilityData(request, requestContext)
      getLoggers().forEach { logger -> logger.postCallAction("ClientLoggerApi", method, response,
          logContexts[logger]) }
      response
    }
    "createUpload" -> {
      request as CreateUploadRequest
      val loggers = getLoggers()
      val logContexts = loggers.map { logger -> logger to
          logger.preCallAction("ClientLoggerApi", method, request, requestContext) }.toMap()
      val response = handleCreateUpload(request, requestContext)
      getLoggers().forEach { logger -> logger.postCallAction("ClientLoggerApi", method, response,
          logContexts[logger]) }
      response
    }
    "completeUpload" -> {
      request as CompleteUploadRequest
      val loggers = getLoggers()
      val logContexts = loggers.map { logger -> logger to
          logger.preCallAction("ClientLoggerApi", method, request, requestContext) }.toMap()
      val response = handleCompleteUpload(request, requestContext)
      getLoggers().forEach { logger -> logger.postCallAction("ClientLoggerApi", method, response,
          logContexts[logger]) }
      response
    }
    else -> {
      // Unknown names yield a BAD_REQUEST error result instead of throwing, with the unmatched
      // method name embedded in the message.
      CrpcResult.RpcError(RpcEC.BAD_REQUEST,
          "Unable to handle RPC request, method not found: $method", true)
    }
  }
}
