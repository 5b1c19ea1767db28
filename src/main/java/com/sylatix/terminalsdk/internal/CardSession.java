package com.sylatix.terminalsdk.internal;

import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.objects.PaymentData;
import com.sylatix.terminalsdk.objects.TransactionType;

import java.util.ArrayList;

/**
 * Runs the requests TransactionHandler sets (payment, card read, PIN change) against the card on
 * a thread of its own; it is busy from markBusy until the request has run or is aborted.
 */
final class CardSession implements Runnable {

    /** The card side, handed in by the library's user. */
    interface Card {
        /** Carries out one request on the card; onlineResponse is set when the request resumes. */
        void process(TransactionType type, PaymentData paymentData, byte[] cardData, ArrayList<Tag> tags,
                     ArrayList<BerTlv> onlineResponse);

        /** Sends one command APDU to the card and returns its response APDU. */
        Object transceive(Object commandAPDU);
    }

    private final Card card;
    private volatile boolean busy;
    private volatile Thread worker;
    private TransactionType transactionType = TransactionType.TRANSACTION_TYPE_PURCHASE;
    private PaymentData paymentData;
    private byte[] cardData;
    private ArrayList<Tag> tags;
    private ArrayList<BerTlv> onlineResponse;

    CardSession(Card card) {
        this.card = card;
    }

    boolean isBusy() {
        return busy;
    }

    void markBusy() {
        busy = true;
    }

    void setPaymentData(PaymentData paymentData) {
        this.paymentData = paymentData;
    }

    void setCardData(byte[] cardData) {
        this.cardData = cardData;
    }

    void setTags(ArrayList<Tag> tags) {
        this.tags = tags;
    }

    void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    @Override
    public void run() {
        worker = Thread.currentThread();
        try {
            card.process(transactionType, paymentData, cardData, tags, onlineResponse);
        } finally {
            worker = null;
            busy = false;
        }
    }

    /** Goes on with the current request, given the host's answer, on a new thread. */
    void resume(ArrayList<BerTlv> tlvs) {
        onlineResponse = tlvs;
        new Thread(this, "").start();
    }

    Object executeCommand(Object commandAPDU) {
        return card.transceive(commandAPDU);
    }

    /** Interrupts the running request, if any, and frees the session. */
    void abort() {
        Thread running = worker;
        if (running != null) {
            running.interrupt();
        }
        busy = false;
    }

    /** Forgets the data of the last request. */
    void clean() {
        transactionType = TransactionType.TRANSACTION_TYPE_PURCHASE;
        paymentData = null;
        cardData = null;
        tags = null;
        onlineResponse = null;
    }
}
