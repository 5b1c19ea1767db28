package com.stripe.stripeterminal.internal.common.transaction

import com.stripe.jvmcore.hardware.emv.Confirmation
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
internal class LanguageSelectionHandler @Inject constructor() :
    TransactionStateHandler(TransactionState.LANGUAGE_SELECTION) {
    // Waits for the selection; once it is no longer pending, processing goes on.
    override fun onApplicationDataUpdate(new: ApplicationData, old: ApplicationData?) {
        if (new.summary?.confirmation !is Confirmation.LanguageSelection) {
            transitionTo(TransactionState.PAYMENT_PROCESSING, "Language selected")
        }
    }
}
