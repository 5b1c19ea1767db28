package com.stripe.jvmcore.hardware.magstripe

/**
 * The outcome of a magstripe swipe.
 */
sealed interface MagStripeReadResult

/** A swipe that gave the encrypted track 2 and the card fields read with it. */
data class MagStripeReadSuccess(
    val encTrack2: String,
    val ksn: String,
    val maskedPan: String,
    val expiryDate: String,
    val serviceCode: String,
) : MagStripeReadResult

/** A swipe that gave no usable data. */
data class MagStripeReadFailure(val failureType: FailureType) : MagStripeReadResult {
    enum class FailureType {
        /** The swipe could not be read; the card may be swiped again. */
        BAD_SWIPE,

        /** The read came back incomplete or the magstripe head failed. */
        MSR_FAILURE,
    }
}
