package com.stripe.jvmcore.hardware.magstripe

/**
 * Receives the result of each magstripe read. Handed in by the SDK's caller.
 */
interface MagstripeTransactionListener {
    fun handleReadResult(result: MagStripeReadResult)
}
