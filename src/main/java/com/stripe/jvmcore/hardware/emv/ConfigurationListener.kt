package com.stripe.jvmcore.hardware.emv

/**
 * Listens for reader configuration changes. Handed in by the SDK's caller.
 */
interface ConfigurationListener
