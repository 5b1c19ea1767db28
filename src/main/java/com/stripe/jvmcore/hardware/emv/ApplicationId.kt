package com.stripe.jvmcore.hardware.emv

/** An EMV application identifier, as hex. */
data class ApplicationId(val id: String)
