// Stand-in for the contactless kernel's hex and TLV helpers.
package com.visa.vac.tc.emvconverter;

public final class Utils {

    private Utils() {
    }

    /** The short as four upper-case hex digits: (short) 0x9F02 gives "9F02". */
    public static String shortToString(short value) {
        return String.format("%04X", value & 0xFFFF);
    }

    /** Drops leading "00" bytes from a hex string, keeping at least one byte: "00AA" gives "AA". */
    public static String trimLeadingZero(String hex) {
        while (hex.length() > 2 && hex.startsWith("00")) {
            hex = hex.substring(2);
        }
        return hex;
    }

    /** Upper-case hex of the bytes. */
    public static String getHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** The bytes of a hex string. */
    public static byte[] getBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** One BER-TLV: the tag (hex), its length (short or long form) and the value. */
    public static byte[] toTlv(String tag, byte[] value) {
        byte[] tagBytes = getBytes(tag);
        int n = value.length;
        byte[] length = n < 0x80 ? new byte[] {(byte) n}
                : n < 0x100 ? new byte[] {(byte) 0x81, (byte) n}
                : new byte[] {(byte) 0x82, (byte) (n >> 8), (byte) n};
        byte[] tlv = new byte[tagBytes.length + length.length + n];
        System.arraycopy(tagBytes, 0, tlv, 0, tagBytes.length);
        System.arraycopy(length, 0, tlv, tagBytes.length, length.length);
        System.arraycopy(value, 0, tlv, tagBytes.length + length.length, n);
        return tlv;
    }

    public static void arrayCopy(byte[] src, short srcOffset, byte[] dst, short dstOffset, short length) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }
}
