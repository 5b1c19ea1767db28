/*
 * Drives the tipping-selection step of a transaction. On entry it checks that the summary has an
 * amount, a currency and a reader configuration, and looks up the tipping config for the amount's
 * currency code. It validates that config against the amount and asks the reader controller to
 * start tip selection. Later data updates carry the customer's result, which is written to the
 * transaction repository before returning to COLLECT. Every missing input, invalid config or tip
 * result also returns to COLLECT.
 */
package com.stripe.stripeterminal.internal.common.transaction

import com.stripe.core.hardware.ReaderController
import com.stripe.core.hardware.tipping.InvalidTipConfig
import com.stripe.core.hardware.tipping.LegacyNoTipSelected
import com.stripe.core.hardware.tipping.LegacyTipSelected
import com.stripe.core.hardware.tipping.LegacyTipSelectionFailure
import com.stripe.core.hardware.tipping.generateValidatedConfig
import com.stripe.core.transaction.SettingsRepository
import com.stripe.core.transaction.TransactionRepository
import com.stripe.jvmcore.currency.Amount

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TippingSelectionHandler @Inject constructor(
  private val readerController: ReaderController,
  private val transactionRepository: TransactionRepository,
  private val settingsRepository: SettingsRepository
) : TransactionStateHandler(TransactionState.TIPPING_SELECTION) {
  override fun onEnter(data: ApplicationData?, prevState: TransactionState?) {
    // Each failure in onEnter goes back to COLLECT with a reason string instead of throwing, then
    // the caller must return.
    fun abort(reason: String): Unit = transitionTo(TransactionState.COLLECT, reason)
    val readerConfiguration = data?.summary?.readerConfiguration
    val amount = data?.summary?.amount
    if (amount == null) {
      abort("Unexpected null amount")
      return
    }
    if (amount.currency == null) {
      abort("Unexpected null currency")
      return
    }
    if (readerConfiguration == null) {
      abort("Unexpected null readerConfiguration")
      return
    }
    // The lookup is keyed by the amount's currency code; a currency with no entry in the map
    // yields null.
    val localizedTippingConfig =
      settingsRepository.getTippingConfig().localized_tipping_config[amount.currencyCode]
    if (localizedTippingConfig == null) {
      abort("localizedTippingConfig = null. no tipping config for this locale")
      return
    } else if (localizedTippingConfig.fixed_percentage != null) {
      LOGGER.i("Processing fixed percentage tip")
    } else if (localizedTippingConfig.fixed_amount != null) {
      LOGGER.i("Processing fixed amount tip")
    } else if (localizedTippingConfig.smart_tip != null) {
      LOGGER.i("Processing smart tip")
    }

    val tipConfigResult =
      localizedTippingConfig.generateValidatedConfig(amount)
    LOGGER.i("Tip config result: $tipConfigResult")

    // Only InvalidTipConfig aborts; any other result goes to the reader, and the state stays
    // TIPPING_SELECTION until a result arrives through onApplicationDataUpdate.
    when (tipConfigResult) {
      is InvalidTipConfig ->
        abort("Invalid tip config. Reason: ${tipConfigResult.reason}")
      else ->
        readerController.startTippingSelection(readerConfiguration, tipConfigResult)
    }
  }

  override fun onApplicationDataUpdate(data: ApplicationData, oldData: ApplicationData?) {
    // Updates whose summary has no tipSelectionResult are ignored, so unrelated data changes
    // during tipping do nothing here.
    data.summary?.tipSelectionResult?.let { tipSelectionResult ->
      val summary = data.summary
      val amount = summary?.amount
      val currency = amount?.currency
      when (tipSelectionResult) {
        is LegacyTipSelected -> {
          if (currency == null) {
            transitionTo(TransactionState.COLLECT, "Unexpected null currencyCode")
            return
          } else {
            // The tip uses the summary's currency, e.g. tipsAmount 150 with that currency becomes
            // Amount(150, currency).
            transactionRepository.amountTip = Amount(tipSelectionResult.tipsAmount, currency)
            transitionTo(TransactionState.COLLECT, "Tip selected by customer")
          }
        }
        is LegacyNoTipSelected -> {
          if (currency == null) {
            transitionTo(TransactionState.COLLECT, "Unexpected null currencyCode")
            return
          } else {
            // An explicit zero tip is written, overwriting any earlier amountTip.
            transactionRepository.amountTip = Amount(0, currency)
            transitionTo(TransactionState.COLLECT, "No tip selected by customer")
          }
        }
        is LegacyTipSelectionFailure -> {
          // A failure leaves amountTip untouched and carries the failure reason in the transition
          // message.
          transitionTo(TransactionState.COLLECT, "Error while selecting a tip - ${tipSelectionResult.tippingSelectionFailureReason}")
        }
      }
    }
  }
}
