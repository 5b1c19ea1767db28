package com.stripe.jvmcore.currency

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

/** Formats an amount in the default locale, e.g. 1234 USD as "$12.34" in the US. */
class CurrencyFormatter {
    fun format(amount: Amount): String {
        // A code that names no currency leaves the value in smallest units, followed by the code.
        val currency = amount.currency ?: return "${amount.value} ${amount.currencyCode}"
        val digits = currency.defaultFractionDigits.coerceAtLeast(0)
        val format = NumberFormat.getCurrencyInstance(Locale.getDefault())
        format.currency = currency
        format.minimumFractionDigits = digits
        format.maximumFractionDigits = digits
        return format.format(BigDecimal.valueOf(amount.value, digits))
    }
}
