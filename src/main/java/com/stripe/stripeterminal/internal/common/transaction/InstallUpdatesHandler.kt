/*
 * Keeps the machine in INSTALL_UPDATES while the update reports INSTALLING_UPDATE; any other
 * state, or no update summary at all, moves it to EMPTY.
 */
package com.stripe.stripeterminal.internal.common.transaction

import com.stripe.core.readerupdate.UpdateState
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
internal class InstallUpdatesHandler @Inject constructor() :
    TransactionStateHandler(TransactionState.INSTALL_UPDATES) {
    override fun onApplicationDataUpdate(new: ApplicationData, old: ApplicationData?) {
        if (new.updateSummary?.state != UpdateState.INSTALLING_UPDATE) {
            transitionTo(TransactionState.EMPTY, "Updates installed")
        }
    }
}
