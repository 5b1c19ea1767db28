package com.stripe.stripeterminal.internal.common.transaction

import com.stripe.core.readerconnection.ConnectionSummary
import com.stripe.core.readerupdate.UpdateSummary
import com.stripe.core.transaction.Summary
import com.stripe.jvmcore.hardware.emv.CardStatus

/** Everything the transaction states decide on. */
data class ApplicationData(
    val summary: Summary? = null,
    val connectionSummary: ConnectionSummary? = null,
    val updateSummary: UpdateSummary? = null,
    val cardStatus: CardStatus? = null,
)
