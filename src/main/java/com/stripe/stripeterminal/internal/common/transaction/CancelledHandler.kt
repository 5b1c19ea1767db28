/*
 * Passes straight through CANCELLED: entering it moves the machine on to EMPTY at once, with a
 * reason naming the cancellation.
 */
package com.stripe.stripeterminal.internal.common.transaction

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
internal class CancelledHandler @Inject constructor() :
    TransactionStateHandler(TransactionState.CANCELLED) {
    override fun onEnter(current: ApplicationData?, from: TransactionState?) {
        transitionTo(TransactionState.EMPTY, "Transaction cancelled")
    }
}
