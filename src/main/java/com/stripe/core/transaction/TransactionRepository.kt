package com.stripe.core.transaction

import com.stripe.jvmcore.currency.Amount

/** Holds the context of the current transaction. Handed in by the SDK's caller. */
interface TransactionRepository {
    /** The tip the customer chose on the reader. */
    var amountTip: Amount?

    /** Forgets the context of any previous transaction. */
    fun resetContext()
}
