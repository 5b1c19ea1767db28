package com.sylatix.terminalsdk.utility;

/**
 * Holds a byte array handed on as one value.
 */
public final class ByteArrayWrapper {

    private final byte[] bytes;

    public ByteArrayWrapper(byte[] bytes) {
        this.bytes = bytes;
    }
}
