/*
 * Declares the card requests a reader takes, from preparing and starting a payment to resuming it,
 * raw commands, card reads and PIN changes; every method but abortTransaction declares
 * ReaderBusyException.
 */
package com.sylatix.terminalsdk;

import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.exception.LibraryCheckedException;
import com.sylatix.terminalsdk.exception.ReaderBusyException;
import com.sylatix.terminalsdk.objects.PaymentData;

import java.util.ArrayList;

/**
 * Card transactions: each request is refused while the reader is busy with another.
 */
public interface TransactionInterface {

    void prepareForTransaction() throws ReaderBusyException;

    void initiatePayment(PaymentData paymentData)
            throws ReaderBusyException, LibraryCheckedException;

    void proceedWithMastercardTransaction(PaymentData data, byte[] card)
            throws ReaderBusyException, LibraryCheckedException;

    /**
     * The only request declaring no exception, so callers need not catch anything around it.
     */
    void abortTransaction();

    void resumeTransactionProcessing(byte[] data) throws ReaderBusyException, LibraryCheckedException;

    /**
     * Takes and returns plain Object, so caller and implementation must agree on the APDU types.
     */
    Object executeCommand(Object commandAPDU) throws ReaderBusyException;

    void clean() throws ReaderBusyException, LibraryCheckedException;

    void readCard(ArrayList<Tag> tags) throws ReaderBusyException;

    void changePin() throws ReaderBusyException;
}
