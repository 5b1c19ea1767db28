package com.stripe.core.transaction

import com.stripe.core.hardware.ReaderConfiguration
import com.stripe.core.hardware.tipping.TipSelectionResult
import com.stripe.jvmcore.currency.Amount
import com.stripe.jvmcore.hardware.emv.Confirmation
import com.stripe.jvmcore.transaction.ChargeAttempt

/** Where the current transaction stands. */
data class Summary(
    val type: Transaction.Type? = null,
    val amount: Amount? = null,
    val readerConfiguration: ReaderConfiguration? = null,
    /** Whether card data for the payment has been read. */
    val hasPayment: Boolean = false,
    val error: Transaction.Error? = null,
    /** A choice or entry the reader waits on. */
    val confirmation: Confirmation? = null,
    val chargeAttempt: ChargeAttempt? = null,
    val tipSelectionResult: TipSelectionResult? = null,
)
