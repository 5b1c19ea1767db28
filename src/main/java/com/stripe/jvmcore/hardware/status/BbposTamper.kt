package com.stripe.jvmcore.hardware.status

/**
 * The tamper state a card reader reports.
 */
enum class BbposTamper {
    NORMAL,
    TAMPERED,
}
