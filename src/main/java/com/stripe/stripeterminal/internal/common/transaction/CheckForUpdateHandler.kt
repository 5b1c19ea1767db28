/*
 * Starts a reader settings read when the transaction state machine enters CHECK_FOR_UPDATE, or
 * cancels the step if no update check is pending.
 */
package com.stripe.stripeterminal.internal.common.transaction

import com.stripe.core.hardware.updates.ReaderConfigurationUpdateController
import com.stripe.core.readerupdate.UpdateState
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
internal class CheckForUpdateHandler @Inject constructor(
    private val readerConfigurationUpdateController: ReaderConfigurationUpdateController,
) : TransactionStateHandler(TransactionState.CHECK_FOR_UPDATE) {
    override fun onEnter(current: ApplicationData?, from: TransactionState?) {
        // A null current, summary or state falls to else, so anything other than
        // CHECKING_FOR_UPDATE moves to CANCELLED.
        when (current?.updateSummary?.state) {
            UpdateState.CHECKING_FOR_UPDATE -> readerConfigurationUpdateController.readSettings(
                true,
                true,
                true,
            )
            else -> transitionTo(TransactionState.CANCELLED)
        }
    }
}
