/*
 * Keeps the machine in DISCONNECT while the connection reports DISCONNECTING; any other state, or
 * no connection summary at all, moves it to EMPTY.
 */
package com.stripe.stripeterminal.internal.common.transaction

import com.stripe.core.readerconnection.ConnectionState
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
internal class DisconnectHandler @Inject constructor() :
    TransactionStateHandler(TransactionState.DISCONNECT) {
    override fun onApplicationDataUpdate(new: ApplicationData, old: ApplicationData?) {
        if (new.connectionSummary?.state != ConnectionState.DISCONNECTING) {
            transitionTo(TransactionState.EMPTY, "Disconnected")
        }
    }
}
