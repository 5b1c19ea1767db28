package com.stripe.stripeterminal.internal.common.transaction

import javax.inject.Inject
import javax.inject.Singleton

// The charge attempt has ended: its state is announced, then the transaction is over.
@Singleton
internal class ChargeAttemptSummaryHandler @Inject constructor() :
    TransactionStateHandler(TransactionState.CHARGE_ATTEMPT_SUMMARY) {
    override fun onEnter(current: ApplicationData?, from: TransactionState?) {
        transitionTo(TransactionState.EMPTY, "Charge attempt completed")
    }
}
