package com.sylatix.terminalsdk.exception;

/**
 * A misuse of the library; the message is the code's name.
 */
public class LibraryUncheckedException extends RuntimeException {

    public LibraryUncheckedException(ExceptionCode code) {
        super(code.name());
    }
}
