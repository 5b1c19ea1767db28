package com.stripe.core.hardware.tipping

/** What the customer did when offered a tip on the reader. */
sealed class TipSelectionResult

/** A tip of [tipsAmount] in the currency's smallest unit was chosen. */
data class LegacyTipSelected(val tipsAmount: Long) : TipSelectionResult()

object LegacyNoTipSelected : TipSelectionResult()

data class LegacyTipSelectionFailure(
    val tippingSelectionFailureReason: TippingSelectionFailureReason
) : TipSelectionResult()

enum class TippingSelectionFailureReason {
    /** The reader answered without any data. */
    CALLBACK_NO_DATA,

    /** The reader's answer held no readable tip amount. */
    CALLBACK_NO_TIP_AMOUNT,
    TIMEOUT,
    INVALID_AMOUNT,
}
