/*
 * Holds one card application read from JSON through Gson and turns its profile references into TLV
 * lists. For a plain data entry, parseData takes every TLV of the named ProfileRegistry list and
 * sorts it into the AID list or the extra list by its tag format. For an entry holding a
 * separator, it takes the first TLV of the named list and gives it the value written after the
 * separator. The getters return empty lists until parseData has run, and copy builds an instance
 * whose two lists are clones.
 */
package com.sylatix.terminalsdk.internal;

import com.google.gson.annotations.SerializedName;
import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.iso8825.TlvList;
import com.sylatix.terminalsdk.utility.ByteArrayWrapper;

import java.util.ArrayList;
import java.util.List;

public final class CardApplication implements Cloneable {
    @SerializedName("aid")
    private String mAid;
    @SerializedName("product")
    private String mProduct;
    @SerializedName("asi")
    private boolean mApplicationSelectionIndicator;
    @SerializedName("data")
    private String[] mData;
    @SerializedName("kernelID")
    private String mKernelID;
    @SerializedName("minlen")
    private int mMinimumlength;
    private TlvList aidTlvs;
    private TlvList extraTlvs;

    static {
        // init must run first because it fills stringData, which parseData passes to decodeInto.
        // The values set after it are the inputs decodeString reads.
        init();
        charOffset = 892999773;
        byteTable = new byte[] {0};
        indexBase = -2064668330;
        lengthOffset = 65;
    }

/**
 * Needs Gson to have filled mData first; a null mData fails on the loop and leaves through the
 * outer catch. Results build up in a local list and aidTlvs is assigned only at the end, so a
 * failure partway leaves aidTlvs as it was while extraTlvs has already been replaced.
 */
protected final void parseData() {
    try {
    ProfileRegistry profiles = ProfileRegistry.getInstance();

    // String.valueOf turns a null AID into the text null instead of failing.
    TlvList list = new TlvList(String.valueOf(mAid), new ArrayList<>());
    extraTlvs = new TlvList("", new ArrayList<>());
    for (String element : mData) {
        if (element.contains(decodeString((short) 0, 2064668330, (byte) 0, -892999715, -64).intern())) {
            final String separator = decodeString((short) 0, 2064668330, (byte) 0, -892999715, -64).intern();
            // split treats the separator as a regular expression. parts[0] names the profile list
            // and parts[1] is the value, so an entry with nothing after the separator fails on
            // parts[1].
            String[] parts = element.split(separator);
            List<BerTlv> profileTlvList = profiles.getTlvList(parts[0]).getListOfBerTlv();
            // Only the first TLV of the referenced list is used, and an empty list throws from
            // get(0).
            Object firstTlv = profileTlvList.get(0);
            BerTlv terminalTagTlv = null;
            byte[] tagData = null;

                // Copy the first TLV of the referenced profile entry
                try {
                    Object[] className = new Object[1];
                    decodeInto((byte) 88, stringData[45], stringData[18], className);
                    Class<?> type = Class.forName((String) className[0]);
                    Object[] methodName = new Object[1];
                    decodeInto((byte) 39, (byte) 41, stringData[18], methodName);
                    terminalTagTlv = (BerTlv) type.getMethod((String) methodName[0], (Class<?>[]) null).invoke(firstTlv, (Object[]) null);
                } catch (Throwable e) {
                    // A caught Throwable that has a cause is replaced by that cause, so failures
                    // inside the invoked method surface directly; otherwise the Throwable itself
                    // is thrown.
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }

                // Convert the value part of the entry into bytes
                String valueText = parts[1];
                try {
                    Object[] className = new Object[1];
                    decodeInto((byte) -stringData[24], stringData[18], stringData[18], className);
                    Class<?> type = Class.forName((String) className[0]);
                    Object[] methodName = new Object[1];
                    decodeInto(stringData[70], stringData[32], stringData[45], methodName);
                    tagData = (byte[]) type.getMethod((String) methodName[0], String.class).invoke(null, valueText);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                ByteArrayWrapper wrapper = new ByteArrayWrapper(tagData);

                // Store the value in the copied TLV
                try {
                    Object[] className = new Object[1];
                    decodeInto((byte) 88, stringData[45], stringData[18], className);
                    Class<?> type = Class.forName((String) className[0]);
                    Object[] methodName = new Object[1];
                    decodeInto(stringData[14], stringData[17], stringData[13], methodName);
                    type.getMethod((String) methodName[0], ByteArrayWrapper.class).invoke(terminalTagTlv, wrapper);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }


            // This TLV always goes to the AID list, whatever its tag format.
            list.addTLVtoList(terminalTagTlv);
        } else {
            // Loop through the tlvlist from terminalprofile
            List<BerTlv> profileTlvList = profiles.getTlvList(element).clone().getListOfBerTlv();
            for (BerTlv tlv : profileTlvList) {
                Tag tag;
                try {
                    Object[] className = new Object[1];
                    decodeInto((byte) 88, stringData[45], stringData[18], className);
                    Class<?> type = Class.forName((String) className[0]);
                    Object[] methodName = new Object[1];
                    decodeInto((byte) -stringData[130], (byte) -stringData[28], (byte) -stringData[124], methodName);
                    tag = (Tag) type.getMethod((String) methodName[0], (Class<?>[]) null).invoke(tlv, (Object[]) null);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                // A tag with a format goes to the AID list, and a tag whose format is null goes to
                // extraTlvs.
                if (null != tag.getFormat()) {
                    list.addTLVtoList(tlv);
                } else {
                    extraTlvs.addTLVtoList(tlv);
                }
            }
        }
    }
    aidTlvs = list;
    } catch (Throwable undeclared) {
        throw rethrow(undeclared);
    }
}

    /**
     * super.clone copies fields shallowly, so both list fields are then replaced by clones. The
     * getters turn a null list into a fresh empty one, so the copy never holds null lists. On
     * CloneNotSupportedException the same instance is returned.
     */
    protected final CardApplication copy() {

        CardApplication cw;
        try {
            cw = (CardApplication) super.clone();
            cw.aidTlvs = getAidTlvList().clone();
            cw.extraTlvs = getExtraTlvList().clone();
        } catch (CloneNotSupportedException ex) {
            return this;
        }
        return cw;
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {

        return copy();
    }

    public final boolean getApplicationSelectionIndicator() {

        return mApplicationSelectionIndicator;
    }

    public final String getAid() {

        return mAid;
    }

    public final String getKernelId() {

        // A missing kernelID yields an empty string rather than null.
        if (null != mKernelID) {
            return mKernelID;
        } else {
        return "" ;
        }
    }

    public final TlvList getAidTlvList() {

        TlvList list = aidTlvs;
        // The fallback list is not stored, so each call before parseData gets a new list and
        // anything added to it is lost.
        if (list == null) {
            list = new TlvList("", new ArrayList<>());
        }

        return list;
    }

    public final TlvList getExtraTlvList() {

        TlvList list = extraTlvs;
        if(list == null) {
            list = new TlvList("", new ArrayList<>());
        }

        return list;
    }

    @Override
    public final String toString() {

        return super.toString();
    }

    static void init() {
        stringData = new byte[] {};
        stringFlag = 192;
    }

    // Decodes an obfuscated string from stringData into dest[0].
    private static void decodeInto(final short key, final short seed, final int value, Object [] dest) {
        // Builds a string of 46 - seed bytes. The first byte is value + 99, and each later byte is
        // the previous one plus the next stringData entry, starting after key + 4, minus 2. new
        // String(buffer, 0) uses each byte as the low byte of a char.
        byte[] s = stringData;
        int i = key + 4;
        int total = value + 99;
        byte[] buffer = new byte[46 - seed];
        int last = 45 - seed;
        int j = 0;
        if (null == s) {
            total = total + i - 2;
        }
        while (true) {
            buffer[j] = (byte) total;
            if (j == last) {
                dest[0] = new String(buffer, 0);
                return;
            }
            i++;
            j++;
            total = total + s[i] - 2;
        }
    }

    // Decodes an obfuscated string from the lookup tables.
    private static String decodeString(short seed, int identifier, byte keyMultiplier, int constant0, int constant1) {
        short l = 0;
        StringBuilder sb = new StringBuilder();
        // A computed length of -1 switches to reading the length from byteTable, or from
        // shortTable when byteTable is null, and shifts the start index by one.
        int key = constant1 + lengthOffset;
        if (key == -1) {
            l = 1;
        }
        if (l != 0) {
            if (null == byteTable) {
                key = (short)(shortTable[indexBase + identifier] + lengthOffset);
            } else {
                key = (byte)(byteTable[indexBase + identifier] + lengthOffset);
            }
        }
        if (key > 0) {
            int i = identifier + key - 2 + indexBase + l;
            // The first char comes from constant0 alone. Each later char adds a table entry,
            // offset by seed and XORed with keyMultiplier, to the char before it, with the index
            // moving downward.
            char c = (char) (constant0 + charOffset);
            sb.append(c);
            for (int j = 1; j < key; j++) {
                if (null != byteTable) {
                    c += ((((byte)(byteTable[i] + seed)) ^ keyMultiplier)); i--;
                } else {
                    c += ((((short)(shortTable[i] + seed)) ^ keyMultiplier)); i--;
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The cast to the type variable is not checked at run time, so any Throwable, checked or not,
     * escapes without a throws clause. The RuntimeException return type lets callers write throw
     * rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static int stringFlag;
    public static byte[] stringData;
    private static int charOffset, indexBase, lengthOffset;
    private static short [] shortTable;
    private static byte[] byteTable;
}
