package com.sylatix.terminalsdk.utility;

import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.objects.ContentType;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * BER-TLV helpers.
 */
public final class TLVUtility {

    private TLVUtility() {
    }

    /**
     * Splits data of the given content type into its top-level data objects; null when data is
     * missing or is not well-formed BER-TLV. The name only says what the data is.
     */
    public static ArrayList<BerTlv> parseTlv(byte[] data, ContentType contentType, String name) {
        if (data == null) {
            return null;
        }
        ArrayList<BerTlv> result = new ArrayList<>();
        int pos = 0;
        while (pos < data.length) {
            int tagStart = pos;
            // Tag: a first byte with all five low bits set continues while bit 8 is set.
            if ((data[pos++] & 0x1F) == 0x1F) {
                while (pos < data.length && (data[pos] & 0x80) != 0) {
                    pos++;
                }
                pos++;
            }
            if (pos >= data.length) {
                return null;
            }
            byte[] tag = Arrays.copyOfRange(data, tagStart, pos);
            // Length: short form, or 0x8n followed by n length bytes.
            int length = data[pos++] & 0xFF;
            if (length > 0x80) {
                int count = length & 0x7F;
                if (count > 3 || pos + count > data.length) {
                    return null;
                }
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | (data[pos++] & 0xFF);
                }
            } else if (length == 0x80) {
                return null;
            }
            if (pos + length > data.length) {
                return null;
            }
            result.add(new BerTlv(tag, Arrays.copyOfRange(data, pos, pos + length)));
            pos += length;
        }
        return result;
    }
}
