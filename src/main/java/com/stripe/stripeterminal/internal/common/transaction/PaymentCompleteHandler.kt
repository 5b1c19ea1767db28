/*
 * Settles the outcome when collection reaches PAYMENT_COMPLETE, choosing the next state once on
 * entry from the current transaction summary.
 */
package com.stripe.stripeterminal.internal.common.transaction

import com.stripe.core.hardware.status.ReaderStatusListener
import com.stripe.core.transaction.Transaction
import com.stripe.jvmcore.hardware.status.CancellationType
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Handle the early portion (pre-payment removal) for a payment collection
 */
@Singleton
internal class PaymentCompleteHandler @Inject constructor(
    private val statusListener: ReaderStatusListener
) : TransactionStateHandler(TransactionState.PAYMENT_COMPLETE) {
    override fun onEnter(current: ApplicationData?, from: TransactionState?) {
        val summary = current?.summary
        // Checked in order: a payment goes to COLLECT_PAYMENT_PRESENT and a TERMINATED error goes
        // to EMPTY. Anything else, including a null summary or another error, goes back to
        // COLLECT.
        if (summary?.hasPayment == true) {
            transitionTo(
                TransactionState.COLLECT_PAYMENT_PRESENT,
                reason = "Collect completed",
            )
        } else if (
            summary?.error == Transaction.Error.TERMINATED
        ) {
            // The status listener hears of the cancellation before the move to EMPTY is requested.
            statusListener.handleCancellation(
                CancellationType.CANCEL_DURING_OPERATION
            )
            transitionTo(
                TransactionState.EMPTY,
                reason = "Transaction cancelled"
            )
        } else {
            transitionTo(
                TransactionState.COLLECT,
                reason = "Collect failed",
            )
        }
    }
}
