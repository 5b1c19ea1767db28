/*
 * Arms the reader for card collection on entry to COLLECT, then watches card and transaction
 * updates. It moves to PAYMENT_PROCESSING once a card is being processed, fails, errors or a
 * payment appears.
 */
package com.stripe.stripeterminal.internal.common.transaction

import com.stripe.core.hardware.ReaderController
import com.stripe.jvmcore.hardware.emv.CardStatus
import com.stripe.jvmcore.transaction.ChargeAttempt
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
internal class CollectHandler @Inject constructor(
    private val readerController: ReaderController,
) : TransactionStateHandler(TransactionState.COLLECT) {
    override fun onEnter(current: ApplicationData?, from: TransactionState?) {
        val chargeAttempt = current?.summary?.chargeAttempt
        // An ExtendedAttempt skips enable; otherwise the reader is enabled only if the summary
        // carries a reader configuration.
        if (chargeAttempt !is ChargeAttempt.ExtendedAttempt) {
            current?.summary?.readerConfiguration?.let {
                readerController.enable(it)
            }
        }
    }

    override fun onApplicationDataUpdate(new: ApplicationData, old: ApplicationData?) {
        // Branches are checked in order and the first match wins. All of them lead to
        // PAYMENT_PROCESSING and differ only in reason, so CARD_NOT_WORKING with an error also set
        // is logged as a bad insert.
        when {
            new.cardStatus == CardStatus.CARD_PROCESSING -> transitionTo(
                TransactionState.PAYMENT_PROCESSING,
                reason = "Contact"
            )
            new.cardStatus == CardStatus.CARD_NOT_WORKING -> transitionTo(
                TransactionState.PAYMENT_PROCESSING,
                reason = "Contact - bad insert"
            )
            new.summary?.error != null -> transitionTo(
                TransactionState.PAYMENT_PROCESSING,
                reason = "Transaction error"
            )
            new.summary?.hasPayment == true -> transitionTo(
                TransactionState.PAYMENT_PROCESSING,
                reason = "Magstripe or contactless"
            )
        }
    }
}
