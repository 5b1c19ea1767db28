package com.sylatix.terminalsdk.exception;

/**
 * Thrown when a request reaches the reader while it is still busy with another one.
 */
public class ReaderBusyException extends Exception {

    public ReaderBusyException(String message) {
        super(message);
    }
}
