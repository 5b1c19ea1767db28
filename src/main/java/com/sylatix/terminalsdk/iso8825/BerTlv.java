package com.sylatix.terminalsdk.iso8825;

/**
 * One BER-TLV data object: its tag bytes and its value bytes.
 */
public final class BerTlv {

    private final byte[] tag;
    private final byte[] value;

    public BerTlv(byte[] tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }
}
