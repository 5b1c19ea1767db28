/*
 * Watches a card through processing and routes it. Pending confirmations go to their selection
 * states, while a payment, an error or a removed card all end in PAYMENT_COMPLETE with different
 * reasons. onEnter runs the same routing at once, so data already present on entry is acted on
 * without waiting for the next update.
 */
package com.stripe.stripeterminal.internal.common.transaction

import com.stripe.jvmcore.hardware.emv.CardStatus
import com.stripe.jvmcore.hardware.emv.Confirmation
import javax.inject.Inject
import javax.inject.Singleton

// Handle the early portion (pre-payment removal) for a payment collection
@Singleton
internal class PaymentProcessingHandler @Inject constructor() :
    TransactionStateHandler(TransactionState.PAYMENT_PROCESSING) {
    override fun onEnter(current: ApplicationData?, from: TransactionState?) {
        // Treat the current data as an update on entry
        current?.let {
            onApplicationDataUpdate(it, it) // Note: Both are the same
        }
    }

    override fun onApplicationDataUpdate(new: ApplicationData, old: ApplicationData?) {
        val confirmation = new.summary?.confirmation
        val hasConfirmation = confirmation != null
        val isCardProcessing = new.cardStatus == CardStatus.CARD_PROCESSING
        val isNoCard = new.cardStatus == CardStatus.NO_CARD
        val hasPayment = new.summary?.hasPayment == true
        val error = new.summary?.error

        // The when takes the first true branch, so order sets priority: any confirmation beats
        // card processing, which beats payment, error and card removal. For example,
        // CARD_PROCESSING with hasPayment true only logs, and a Pin confirmation stops at its
        // branch, so no later check runs.
        when {
            hasConfirmation -> when (confirmation) {
                is Confirmation.ApplicationSelection -> transitionTo(
                    TransactionState.APPLICATION_SELECTION,
                    "Application selection confirmation requested"
                )
                is Confirmation.AccountSelection -> transitionTo(
                    TransactionState.ACCOUNT_SELECTION,
                    "Account selection confirmation requested"
                )
                is Confirmation.LanguageSelection -> transitionTo(
                    TransactionState.LANGUAGE_SELECTION,
                    "Language selection confirmation requested"
                )
                is Confirmation.Pin -> {
                    // No transition on PIN confirmation
                }
                else -> {}
            }

            isCardProcessing -> LOGGER.d("Waiting for card to finish processing")

            hasPayment -> transitionTo(
                TransactionState.PAYMENT_COMPLETE, "Collected successfully"
            )

            error != null -> transitionTo(
                TransactionState.PAYMENT_COMPLETE, "Failed to collect: $error"
            )

            // NO_CARD counts only when no payment or error is set, so it marks a card taken out
            // during processing.
            isNoCard -> transitionTo(
                TransactionState.PAYMENT_COMPLETE, "Card removed too soon"
            )
        }
    }
}
