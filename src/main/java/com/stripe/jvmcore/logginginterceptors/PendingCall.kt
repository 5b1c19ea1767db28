package com.stripe.jvmcore.logginginterceptors

import com.stripe.jvmcore.loggingmodels.TimedMetric
import com.stripe.jvmcore.loggingmodels.Trace

/** The trace and metric started before a call, kept until the call ends. */
data class PendingCall(
    val trace: Trace,
    val metric: TimedMetric
)
