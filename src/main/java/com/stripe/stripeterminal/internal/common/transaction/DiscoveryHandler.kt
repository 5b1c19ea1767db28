/*
 * Keeps the machine in DISCOVER while the connection reports DISCOVERING; any other state, or no
 * connection summary at all, moves it to EMPTY.
 */
package com.stripe.stripeterminal.internal.common.transaction

import com.stripe.core.readerconnection.ConnectionState
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
internal class DiscoveryHandler @Inject constructor() :
    TransactionStateHandler(TransactionState.DISCOVER) {
    override fun onApplicationDataUpdate(new: ApplicationData, old: ApplicationData?) {
        if (new.connectionSummary?.state != ConnectionState.DISCOVERING) {
            transitionTo(TransactionState.EMPTY, "Discovery ended")
        }
    }
}
