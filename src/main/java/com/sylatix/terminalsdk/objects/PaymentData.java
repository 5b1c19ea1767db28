package com.sylatix.terminalsdk.objects;

/**
 * The payment a card session is to take: amount in minor units and ISO 4217 currency code.
 */
public final class PaymentData {

    private final long amount;
    private final int currencyCode;

    public PaymentData(long amount, int currencyCode) {
        this.amount = amount;
        this.currencyCode = currencyCode;
    }

    public long getAmount() {
        return amount;
    }

    public int getCurrencyCode() {
        return currencyCode;
    }
}
