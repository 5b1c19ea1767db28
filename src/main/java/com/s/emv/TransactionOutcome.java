package com.s.emv;

/**
 * How a transaction run by VacProcessor ended.
 */
public enum TransactionOutcome {
    COMPLETED,
    DECLINED,
    ABORTED,
    SELECTAGAIN,
    TRYNEXT
}
