/*
 * Waits in REMOVE for the card to leave the reader, moving to EMPTY once no card is reported, or
 * to DISCONNECT if a disconnect starts.
 */
package com.stripe.stripeterminal.internal.common.transaction

import com.stripe.core.hardware.ReaderController
import com.stripe.core.readerconnection.ConnectionState
import com.stripe.jvmcore.hardware.emv.CardStatus
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
internal class RemoveHandler @Inject constructor(
    private val readerController: ReaderController
) : TransactionStateHandler(TransactionState.REMOVE) {
    override fun onApplicationDataUpdate(new: ApplicationData, old: ApplicationData?) {
        val isNoCard = new.cardStatus == CardStatus.NO_CARD
        when {
            // A disconnect request is checked first and wins over a NO_CARD status in the same
            // update.
            new.connectionSummary?.state == ConnectionState.DISCONNECTING ->
                transitionTo(TransactionState.DISCONNECT)
            isNoCard -> transitionTo(TransactionState.EMPTY, "Card removed, transaction already cancelled")
        }
    }
}
