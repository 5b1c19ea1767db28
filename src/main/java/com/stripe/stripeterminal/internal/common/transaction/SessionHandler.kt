/*
 * Keeps START_SESSION while the connection reports STARTING_SESSION, hands off to DISCONNECT when
 * it is disconnecting, and otherwise ends at EMPTY.
 */
package com.stripe.stripeterminal.internal.common.transaction

import com.stripe.core.readerconnection.ConnectionState
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
internal class SessionHandler @Inject constructor() :
    TransactionStateHandler(TransactionState.START_SESSION) {
    override fun onApplicationDataUpdate(new: ApplicationData, old: ApplicationData?) {
        // A missing connection summary yields a null state, which takes the else branch to EMPTY.
        when (new.connectionSummary?.state) {
            ConnectionState.STARTING_SESSION -> {}
            ConnectionState.DISCONNECTING -> transitionTo(TransactionState.DISCONNECT, "Disconnect requested")
            else -> transitionTo(TransactionState.EMPTY, "Session started")
        }
    }
}
