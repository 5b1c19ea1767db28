package com.sylatix.terminalsdk.exception;

/**
 * A failure the caller is expected to handle; the message is the code's name.
 */
public class LibraryCheckedException extends Exception {

    public LibraryCheckedException(ExceptionCode code) {
        super(code.name());
    }
}
