package com.stripe.jvmcore.loggingmodels

/** Records timed metrics; it is handed in by the SDK's caller. */
interface MetricLogger {
    fun startTimedMetric(domain: String, service: String, method: String): TimedMetric

    fun endTimedMetric(metric: TimedMetric, outcome: Outcome)
}

/** A metric that has been started and is waiting for its outcome. */
data class TimedMetric(
    val domain: String,
    val service: String,
    val method: String,
    val startTimeMillis: Long
)
