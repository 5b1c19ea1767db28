/*
 * Handles the state after a payment has been collected. On entry it disables the reader unless it
 * came from PAYMENT_COMPLETE. Later updates route on the kind of charge attempt: a completed
 * attempt goes to the summary screen and an extended one goes back to COLLECT.
 */
package com.stripe.stripeterminal.internal.common.transaction

import com.stripe.core.hardware.ReaderController
import com.stripe.jvmcore.transaction.ChargeAttempt
import javax.inject.Inject
import javax.inject.Singleton

// Handle the last portion (post-payment removal) for a payment collection
@Singleton
internal class CollectPaymentPresentHandler @Inject constructor(
    private val readerController: ReaderController
) : TransactionStateHandler(TransactionState.COLLECT_PAYMENT_PRESENT) {
    // Disable the reader unless arriving from PAYMENT_COMPLETE
    override fun onEnter(current: ApplicationData?, from: TransactionState?) {
        if (from != TransactionState.PAYMENT_COMPLETE) {
            readerController.disable()
        }
    }

    override fun onApplicationDataUpdate(new: ApplicationData, old: ApplicationData?) {
        // A CompletedAttempt is checked first; any other attempt kind, or a null summary, leaves
        // the state unchanged.
        if (new.summary?.chargeAttempt is ChargeAttempt.CompletedAttempt) {
            transitionTo(
                TransactionState.CHARGE_ATTEMPT_SUMMARY,
                reason = "Showing charge attempt summary"
            )
        } else if (new.summary?.chargeAttempt is ChargeAttempt.ExtendedAttempt) {
            transitionTo(
                TransactionState.COLLECT,
                reason = "Re-attempting collect"
            )
        }
    }
}
