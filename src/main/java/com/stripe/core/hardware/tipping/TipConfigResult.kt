package com.stripe.core.hardware.tipping

import com.stripe.jvmcore.currency.Amount

/** The tip options to offer on [amount], or why none can be offered. */
sealed class TipConfigResult

/** Tips as percentages of [amount]. */
data class PercentageTipConfig(val amount: Amount, val percentages: List<Int>) : TipConfigResult()

/** Tips as fixed amounts in the currency's smallest unit. */
data class FixedAmountTipConfig(val amount: Amount, val tipAmounts: List<Long>) : TipConfigResult()

data class InvalidTipConfig(val reason: String) : TipConfigResult()

/** The reader offers at most this many tip options. */
private const val MAX_TIP_OPTIONS = 3

/**
 * Picks this currency's tip options for [amount] and checks them: fixed percentages, fixed
 * amounts, or a smart tip (fixed amounts below its threshold, percentages from it on). There must
 * be one to [MAX_TIP_OPTIONS] options, each above zero.
 */
fun LocalizedTippingConfig.generateValidatedConfig(amount: Amount): TipConfigResult {
    val fixedPercentage = fixed_percentage
    val fixedAmount = fixed_amount
    val smartTip = smart_tip
    return when {
        fixedPercentage != null -> percentages(amount, fixedPercentage.percentages)
        fixedAmount != null -> amounts(amount, fixedAmount.amounts)
        smartTip != null ->
            if (amount.value < smartTip.smart_tip_threshold) {
                amounts(amount, smartTip.amounts)
            } else {
                percentages(amount, smartTip.percentages)
            }
        else -> InvalidTipConfig("No tip options configured")
    }
}

private fun percentages(amount: Amount, percentages: List<Int>): TipConfigResult =
    invalidReason(percentages.map { it.toLong() }) ?: PercentageTipConfig(amount, percentages)

private fun amounts(amount: Amount, amounts: List<Long>): TipConfigResult =
    invalidReason(amounts) ?: FixedAmountTipConfig(amount, amounts)

private fun invalidReason(options: List<Long>): InvalidTipConfig? = when {
    options.isEmpty() -> InvalidTipConfig("No tip options")
    options.size > MAX_TIP_OPTIONS -> InvalidTipConfig("More than $MAX_TIP_OPTIONS tip options")
    options.any { it <= 0 } -> InvalidTipConfig("Tip options must be above zero")
    else -> null
}
