package com.stripe.jvmcore.hardware.status

/** When a cancellation happened. */
enum class CancellationType {
    CANCEL_DURING_OPERATION,
}
