package com.sylatix.terminalsdk.objects;

/**
 * What a card session is asked to do.
 */
public enum TransactionType {
    TRANSACTION_TYPE_PURCHASE,
    TRANSACTION_TYPE_PINCHANGE
}
