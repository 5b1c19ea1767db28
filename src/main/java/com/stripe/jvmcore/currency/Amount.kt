package com.stripe.jvmcore.currency

import java.util.Currency

/**
 * A sum of money in the currency's smallest unit (cents for USD). [currency] is null when
 * [currencyCode] names no ISO 4217 currency.
 */
data class Amount(val value: Long, val currencyCode: String) {
    constructor(value: Long, currency: Currency) : this(value, currency.currencyCode)

    val currency: Currency?
        get() = try {
            Currency.getInstance(currencyCode.uppercase())
        } catch (e: IllegalArgumentException) {
            null
        }
}
