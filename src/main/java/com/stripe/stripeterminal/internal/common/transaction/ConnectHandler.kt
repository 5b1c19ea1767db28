/*
 * Drives reader connection: entering CONNECT from EMPTY asks the reader controller to connect to
 * the summary's device. Connection-state updates then move on to READER_INFO or DISCONNECT.
 */
package com.stripe.stripeterminal.internal.common.transaction

import com.stripe.core.hardware.ReaderController
import com.stripe.core.readerconnection.ConnectionState
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
internal class ConnectHandler @Inject constructor(
    private val readerController: ReaderController,
) : TransactionStateHandler(TransactionState.CONNECT) {
    override fun onEnter(current: ApplicationData?, from: TransactionState?) {
        // Connect is issued only on entry from EMPTY; entry from any other state, or with no
        // device, sends no connect call.
        if (from == TransactionState.EMPTY) {
            current?.connectionSummary?.device?.let {
                readerController.connect(it)
            }
        }
    }

    override fun onApplicationDataUpdate(new: ApplicationData, old: ApplicationData?) {
        when {
            new.connectionSummary?.state == ConnectionState.FETCHING_INFO -> {
                transitionTo(TransactionState.READER_INFO)
            }
            new.connectionSummary?.state == ConnectionState.DISCONNECTING -> {
                transitionTo(TransactionState.DISCONNECT)
            }
        }
    }
}
