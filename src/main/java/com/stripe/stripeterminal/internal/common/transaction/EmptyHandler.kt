/*
 * Acts as the idle dispatcher of the transaction state machine. On each application data update it
 * resets the repository's transaction context, then maps pending update, connection, transaction
 * type and card status requests to the matching state. The four checks run one after another and
 * none returns early. So one update that sets, say, both a connection state and a transaction type
 * calls transitionTo twice.
 */
package com.stripe.stripeterminal.internal.common.transaction

import com.stripe.core.readerconnection.ConnectionState
import com.stripe.core.readerupdate.UpdateState
import com.stripe.core.transaction.Transaction
import com.stripe.core.transaction.TransactionRepository
import com.stripe.jvmcore.hardware.emv.CardStatus
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
internal class EmptyHandler @Inject constructor(
    private val transactionRepository: TransactionRepository
) : TransactionStateHandler(TransactionState.EMPTY) {
    override fun onApplicationDataUpdate(new: ApplicationData, old: ApplicationData?) {
        // Reset any previous transaction contexts before moving to a new state
        transactionRepository.resetContext()

        // Only CHECKING_FOR_UPDATE and INSTALLING_UPDATE lead anywhere; a null update summary or
        // any other state is ignored.
        when (new.updateSummary?.state) {
            UpdateState.CHECKING_FOR_UPDATE ->
                transitionTo(TransactionState.CHECK_FOR_UPDATE, reason = "Check for update requested")
            UpdateState.INSTALLING_UPDATE ->
                transitionTo(TransactionState.INSTALL_UPDATES, reason = "Installing updates")
            else -> {}
        }

        when (new.connectionSummary?.state) {
            ConnectionState.DISCOVERING -> transitionTo(TransactionState.DISCOVER, reason = "Discovery requested")
            ConnectionState.CONNECTING -> transitionTo(TransactionState.CONNECT, reason = "Connect requested")
            ConnectionState.STARTING_SESSION -> transitionTo(TransactionState.START_SESSION, reason = "Start session requested")
            ConnectionState.DISCONNECTING -> transitionTo(TransactionState.DISCONNECT, reason = "Disconnect requested")
            else -> {}
        }

        // Four collect-style types share COLLECT and differ only by reason. TIPPING_SELECTION gets
        // its own state, and other types or a missing summary do nothing.
        when (new.summary?.type) {
            Transaction.Type.PAYMENT_METHOD -> transitionTo(TransactionState.COLLECT, reason = "Payment method requested")
            Transaction.Type.REUSABLE_CARD -> transitionTo(TransactionState.COLLECT, reason = "Reusable card requested")
            Transaction.Type.INTERAC_REFUND -> transitionTo(TransactionState.COLLECT, reason = "Interac refund requested")
            Transaction.Type.SETUP_INTENT -> transitionTo(TransactionState.COLLECT, reason = "Payment method for SetupIntent requested")
            Transaction.Type.TIPPING_SELECTION -> transitionTo(TransactionState.TIPPING_SELECTION, reason = "Tipping selection requested")
            else -> {}
        }

        when (new.cardStatus) {
            // Wait in REMOVE until the card is taken out
            CardStatus.CARD_IDLE -> transitionTo(TransactionState.REMOVE, reason = "Remove requested")
            else -> {}
        }
    }
}
