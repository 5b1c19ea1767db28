package com.s.emv;

/**
 * Cardholder verification the kernel asked for; the code is the EMV CVM code written into the
 * result.
 */
public enum CvmType {
    CVM_NOT_REQUIRED((byte) 0x1F),
    SIGNATURE((byte) 0x1E),
    ONLINE_PIN((byte) 0x02),
    CVM_DECLINED((byte) 0x00);

    private final byte code;

    CvmType(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }
}
