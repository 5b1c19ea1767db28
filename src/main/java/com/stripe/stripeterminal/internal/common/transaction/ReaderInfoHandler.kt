/*
 * Handles READER_INFO by checking the connection state on each data update: FETCHING_INFO keeps
 * the state, STARTING_SESSION and DISCONNECTING move to states of their own, and anything else
 * ends at EMPTY.
 */
package com.stripe.stripeterminal.internal.common.transaction

import com.stripe.core.readerconnection.ConnectionState
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
internal class ReaderInfoHandler @Inject constructor() :
    TransactionStateHandler(TransactionState.READER_INFO) {
    // Waits while the reader's info is fetched; then the session starts, or the connection ends.
    override fun onApplicationDataUpdate(new: ApplicationData, old: ApplicationData?) {
        // A null connection summary gives a null state, which falls to the else branch and ends at
        // EMPTY.
        when (new.connectionSummary?.state) {
            ConnectionState.FETCHING_INFO -> {}
            ConnectionState.STARTING_SESSION -> transitionTo(TransactionState.START_SESSION, "Start session requested")
            ConnectionState.DISCONNECTING -> transitionTo(TransactionState.DISCONNECT, "Disconnect requested")
            else -> transitionTo(TransactionState.EMPTY, "Reader info fetched")
        }
    }
}
