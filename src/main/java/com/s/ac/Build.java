/*
 * Selects and ranks EMV candidate applications, each held as a list of BerTlv records.
 * filterMatching keeps the candidate lists whose application-id record starts with one of the ids
 * a CurrencyAmount offers. sortByCount orders lists by the low nibble of their type-code record,
 * and createResult turns one list into a KnownApplicationResult or a FallbackResult. Every record
 * read goes through findValue and reflective calls whose class and method names are built at
 * runtime by decryptName, which depends on the tables initStatics sets in the static initializer.
 * Checked exceptions from those calls leave through sneakyThrow.
 */
package com.s.ac;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.payment.emv.CurrencyAmount;
import com.s.e.ClassResolver;
import com.s.l.DecodeCache;
import com.s.l.NameDecodeState;
import com.stripe.jvmcore.hardware.emv.ApplicationId;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;

public final class Build {
    /**
     * Lookup table that decryptName indexes; it is set only in initStatics.
     */
    private static char[] charTable;
    /**
     * Subtracted from each looked-up table entry by decryptName.
     */
    private static int shiftKey;
    /**
     * Selects the string input branch of decryptName, but only when bytesMode is false.
     */
    private static boolean stringMode;
    /**
     * Its low 32 bits are xored into every char by decryptString.
     */
    private static long xorKey;
    /**
     * Paired with flowState: methods update one from the other as (other + constant) % 128, so
     * both stay in 0..127.
     */
    private static int flowCounter = 1;
    /**
     * Checked before stringMode in decryptName, so the byte branch wins when both are set.
     */
    private static boolean bytesMode;
    /**
     * The only instance, created in the static block after initStatics; the constructor is
     * private.
     */
    public static final Build INSTANCE;
    private static int flowState;

    private Build() {
    }

    /**
     * Returns a new list sorted ascending by each candidate's type code through
     * TypeCodeComparator. Lists without a usable type-code record get 15 and so land after every
     * list with codes 1..14. Ties keep their input order because sortedWith is stable.
     */
    public static List<List<BerTlv>> sortByCount(List<? extends List<BerTlv>> candidates) {
        List<List<BerTlv>> sorted = CollectionsKt.sortedWith(candidates, new TypeCodeComparator());
        int step = (flowCounter + 111) % 128;
        flowState = step;
        return sorted;
    }

    /**
     * Linear scan that returns the first record whose reflectively read byte array equals
     * tag.getBytes(). It returns null when nothing matches or the list is empty. Duplicates after
     * the first are never reached.
     */
    public static BerTlv findValue(List<BerTlv> list, KeyNames tag) {
        try {
            Iterator<BerTlv> it = list.iterator();
            while (true) {
                if (it.hasNext()) {
                    int step = (flowState + 109) % 128;
                    flowCounter = step;
                    BerTlv next;
                    if (step % 2 == 0) {
                        next = it.next();
                        int fault = 40 / 0;
                    } else {
                        next = it.next();
                    }
                    byte[] tagBytes;
                    try {
                        Object[] className = new Object[1];
                        // The class and method names are decoded again for each record, under the
                        // decode lock, before the reflective lookup.
                        decryptName(null, null, (android.os.Process.myPid() >> 22) + 127, "", className);
                        Class<?> tlvClass = Class.forName(((String) className[0]).intern());
                        Object[] methodName = new Object[1];
                        decryptName(null, null, 127 - (ViewConfiguration.getScrollBarSize() >> 8), "", methodName);
                        tagBytes = (byte[]) tlvClass.getMethod(((String) methodName[0]).intern(), (Class<?>[]) null)
                                .invoke(next, (Object[]) null);
                    } catch (Throwable e) {
                        // Method.invoke wraps the callee's exception in InvocationTargetException,
                        // so the cause is rethrown to surface the original; otherwise the
                        // throwable itself is rethrown.
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }
                    // Byte-wise comparison, so both the length and the content must match exactly.
                    if (Arrays.equals(tagBytes, tag.getBytes())) {
                        int found = (flowState + 81) % 128;
                        flowCounter = found;
                        return next;
                    }
                } else {
                    int end = (flowState + 53) % 128;
                    flowCounter = end;
                    return null;
                }
            }
        } catch (Throwable thrown) {
            // Lets checked exceptions from the reflection leave a method that declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds the selection outcome for one candidate list, handing the caller's data array
     * unchanged to whichever result it constructs. When there is an application-id record, its
     * value becomes a String id that is looked up in ApplicationCatalog, and a hit gives
     * KnownApplicationResult with the catalog entry and the record. A miss gives FallbackResult
     * with an enum kind and the id string. A list with no application-id record gives
     * FallbackResult with another enum kind and a decoded message.
     */
    public static final SelectionResult createResult(List<BerTlv> list, byte[] data) {
        try {
            Class<?> byteArrayClass = byte[].class;
            BerTlv findValue = findValue(list, KeyNames.APPLICATION_ID);
            if (findValue != null) {
                Object value;
                try {
                    long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                    Object[] className = new Object[1];
                    decryptName(null, null, 128 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1), "", className);
                    Class<?> tlvClass = Class.forName(((String) className[0]).intern());
                    Object[] methodName = new Object[1];
                    decryptName(null, null, 127 - ExpandableListView.getPackedPositionGroup(0L), "", methodName);
                    // Reads the record's value through a reflective no-arg method; the result
                    // stays an Object and becomes the sole argument of the conversion below.
                    value = tlvClass.getMethod(((String) methodName[0]).intern(), (Class<?>[]) null)
                            .invoke(findValue, (Object[]) null);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                String applicationId;
                try {
                    Object[] args = {value};
                    Object[] className = new Object[1];
                    decryptName(null, null, (android.os.Process.myPid() >> 22) + 127, "", className);
                    Class<?> converterClass = Class.forName(((String) className[0]).intern());
                    Object[] methodName = new Object[1];
                    decryptName(null, null, 127 - Color.green(0), "", methodName);
                    // Static method taking a byte[], hence invoke with a null target; its String
                    // result is the id looked up in the catalog next.
                    applicationId = (String) converterClass.getMethod(((String) methodName[0]).intern(), byteArrayClass)
                            .invoke(null, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                // A null return means the id is not in the catalog, which leads to the fallback
                // path.
                ApplicationCatalog catalog = ApplicationCatalog.Companion.fromId(applicationId);
                if (catalog != null) {
                    return new KnownApplicationResult(catalog, findValue, data);
                }
                float complexToFloat = TypedValue.complexToFloat(0);
                // Resolves an enum class through ClassResolver and reads one of its public static
                // fields as the fallback kind.
                Class<?> kindClass = (Class<?>) ClassResolver.resolve((char) (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1),
                        20 - TextUtils.lastIndexOf("", '0', 0), ExpandableListView.getPackedPositionType(0L) + 7445);
                Object kindValue = kindClass.getField("").get(null);
                Enum kind = (Enum) kindValue;
                // Repeats the read and conversion from above to get the id string stored in the
                // fallback result.
                Object rawValue;
                try {
                    long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                    Object[] className = new Object[1];
                    decryptName(null, null, (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) + 126, "", className);
                    Class<?> tlvClass = Class.forName(((String) className[0]).intern());
                    Object[] methodName = new Object[1];
                    decryptName(null, null, 127 - TextUtils.getTrimmedLength(""), "", methodName);
                    rawValue = tlvClass.getMethod(((String) methodName[0]).intern(), (Class<?>[]) null)
                            .invoke(findValue, (Object[]) null);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                String rawId;
                try {
                    Object[] args = {rawValue};
                    Object[] className = new Object[1];
                    decryptName(null, null, 127 - Color.red(0), "", className);
                    Class<?> converterClass = Class.forName(((String) className[0]).intern());
                    Object[] methodName = new Object[1];
                    decryptName(null, null, 127 - (ViewConfiguration.getFadingEdgeLength() >> 16), "", methodName);
                    rawId = (String) converterClass.getMethod(((String) methodName[0]).intern(), byteArrayClass)
                            .invoke(null, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                return new FallbackResult(kind, rawId, data);
            }
            // No application-id record: another enum constant is resolved the same way and paired
            // with a message produced by decryptString.
            Class<?> missingClass = (Class<?>) ClassResolver.resolve((char) (ViewConfiguration.getKeyRepeatDelay() >> 16),
                    21 - (ViewConfiguration.getKeyRepeatDelay() >> 16), KeyEvent.keyCodeFromString("") + 7445);
            Object missingValue = missingClass.getField("").get(null);
            Enum missingKind = (Enum) missingValue;
            float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
            Object[] decoded = new Object[1];
            decryptString("", 48673 - (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1), decoded);
            String message = ((String) decoded[0]).intern();
            return new FallbackResult(missingKind, message, data);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Maps a record to a type code in 1..15. A null record, a record with a different tag, or a
     * zero low nibble each yield 15. Example: a first value byte of 0x23 gives 0x23 & 15 = 3,
     * while 0x40 gives 0 and thus 15.
     */
    public static int getTypeCode(BerTlv berTlv) {
        try {
            if (berTlv != null) {
                int check = (flowState + 51) % 128;
                flowCounter = check;
                if (check % 2 == 0) {
                    ((Build) null).superHashCode();
                    throw null;
                }
                int step = (flowState + 75) % 128;
                flowCounter = step;
                byte[] tagBytes;
                try {
                    Object[] className = new Object[1];
                    decryptName(null, null, KeyEvent.normalizeMetaState(0) + 127, "", className);
                    Class<?> tlvClass = Class.forName(((String) className[0]).intern());
                    Object[] methodName = new Object[1];
                    decryptName(null, null, 127 - (ViewConfiguration.getScrollDefaultDelay() >> 16), "", methodName);
                    tagBytes = (byte[]) tlvClass.getMethod(((String) methodName[0]).intern(), (Class<?>[]) null)
                            .invoke(berTlv, (Object[]) null);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                // The tag is checked here because a caller may pass any record, not only one that
                // findValue returned for TYPE_CODE.
                if (Arrays.equals(tagBytes, KeyNames.TYPE_CODE.getBytes())) {
                    int step2 = (flowState + 77) % 128;
                    flowCounter = step2;
                    if (step2 % 2 == 0) {
                        int fault = 90 / 0;
                    }
                    byte[] valueBytes;
                    try {
                        Object[] className = new Object[1];
                        decryptName(null, null, (ViewConfiguration.getKeyRepeatDelay() >> 16) + 127, "", className);
                        Class<?> tlvClass = Class.forName(((String) className[0]).intern());
                        float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                        Object[] methodName = new Object[1];
                        decryptName(null, null, (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1) + 127, "", methodName);
                        // Only the first value byte is used, so the value must hold at least one
                        // byte; otherwise the index below throws, and the exception is rethrown
                        // through sneakyThrow.
                        valueBytes = (byte[]) tlvClass.getMethod(((String) methodName[0]).intern(), (Class<?>[]) null)
                                .invoke(berTlv, (Object[]) null);
                    } catch (Throwable e) {
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }
                    // Low nibble of the first byte; zero falls through to the default of 15
                    byte typeCode = (byte) (valueBytes[0] & 15);
                    if (typeCode != 0) {
                        return typeCode;
                    }
                }
            }
            // 15 is the largest nibble, so a missing code sorts after all real ones in
            // sortByCount.
            return 15;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * True when the list has an application-id record whose value starts with the bytes of at
     * least one id from currencyAmount. False when that record is absent or when no id matches.
     */
    private static boolean matchesAny(List<BerTlv> list, CurrencyAmount currencyAmount) {
        try {
            BerTlv findValue = findValue(list, KeyNames.APPLICATION_ID);
            if (findValue == null) {
                return false;
            }
            // A Collection is tested for emptiness up front; any other Iterable goes straight to
            // the loop, which returns false when it yields nothing.
            Iterable<ApplicationId> applicationIds = currencyAmount.getApplicationIds();
            if (applicationIds instanceof Collection) {
                int check = (flowState + 41) % 128;
                flowCounter = check;
                if (check % 2 == 0) {
                    ((Collection<?>) applicationIds).isEmpty();
                    ((Build) null).superHashCode();
                    throw null;
                }
                if (((Collection<?>) applicationIds).isEmpty()) {
                    int empty = (flowCounter + 103) % 128;
                    flowState = empty;
                    return empty % 2 != 0;
                }
            }
            for (ApplicationId next : applicationIds) {
                int step = (flowCounter + 105) % 128;
                flowState = step;
                // Each id string is turned into bytes by a reflectively found static method that
                // takes one String.
                String id = next.getId();
                int step2 = (flowCounter + 61) % 128;
                flowState = step2;
                byte[] idBytes;
                try {
                    Object[] args = {id};
                    Object[] className = new Object[1];
                    decryptName(null, null, TextUtils.getOffsetAfter("", 0) + 127, "", className);
                    Class<?> converterClass = Class.forName(((String) className[0]).intern());
                    Object[] methodName = new Object[1];
                    decryptName(null, null, 126 - (byte) KeyEvent.getModifierMetaStateMask(), "", methodName);
                    idBytes = (byte[]) converterClass.getMethod(((String) methodName[0]).intern(), String.class)
                            .invoke(null, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                byte[] valueBytes;
                try {
                    Object[] className = new Object[1];
                    decryptName(null, null, 127 - (ViewConfiguration.getMaximumFlingVelocity() >> 16), "", className);
                    Class<?> tlvClass = Class.forName(((String) className[0]).intern());
                    Object[] methodName = new Object[1];
                    decryptName(null, null, TextUtils.indexOf("", "", 0, 0) + 127, "", methodName);
                    // The value is read again for every id, always from the same record found
                    // before the loop.
                    valueBytes = (byte[]) tlvClass.getMethod(((String) methodName[0]).intern(), (Class<?>[]) null)
                            .invoke(findValue, (Object[]) null);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                // Prefix match of the tag value against the application id
                if (Arrays.equals(ByteUtils.take(valueBytes, idBytes.length), idBytes)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns a new ArrayList holding the candidate lists for which matchesAny holds, in input
     * order. The input list is not modified, and an empty input gives an empty list.
     */
    public static final List<List<BerTlv>> filterMatching(List<? extends List<BerTlv>> list, CurrencyAmount currencyAmount) {
        List<List<BerTlv>> arrayList = new ArrayList<>();
        int start = (flowState + 117) % 128;
        flowCounter = start;
        for (List<BerTlv> next : list) {
            int step = (flowState + 97) % 128;
            flowCounter = step;
            boolean matches;
            if (step % 2 == 0) {
                matches = matchesAny(next, currencyAmount);
                int fault = 9 / 0;
            } else {
                matches = matchesAny(next, currencyAmount);
            }
            if (matches) {
                arrayList.add(next);
            }
        }
        return arrayList;
    }

    static {
        // initStatics must run before decryptName or decryptString, which read the tables it sets.
        // Placing it first in the static block does this before INSTANCE is created or any static
        // method runs.
        initStatics();
        INSTANCE = new Build();
        int step = (flowCounter + 23) % 128;
        flowState = step;
        if (step % 2 != 0) {
            int fault = 68 / 0;
        }
    }

    /**
     * Orders candidate lists ascending by getTypeCode of each list's type-code record. It keeps
     * its own counter pair, separate from the one in Build.
     */
    private static class TypeCodeComparator implements Comparator<List<BerTlv>> {
        private static int compareCounter = 1;
        private static int compareState;

        @Override
        public final int compare(List<BerTlv> list, List<BerTlv> list2) {
            int step = (compareCounter + 89) % 128;
            compareState = step;
            // findValue returns null when the record is absent, and getTypeCode turns that null
            // into 15.
            int typeCode = Build.getTypeCode(Build.findValue(list, KeyNames.TYPE_CODE));
            int result = ComparisonsKt.compareValues(Integer.valueOf(typeCode), Integer.valueOf(Build.getTypeCode(Build.findValue(list2, KeyNames.TYPE_CODE))));
            int end = (compareCounter + 53) % 128;
            compareState = end;
            return result;
        }
    }

    // Decodes an obfuscated literal by xoring each char with its index times the key
    private static void decryptString(String str, int key, Object[] out) {
        // Char i of the result is str[i] xored with i * key, then with the low 32 bits of xorKey,
        // and truncated to 16 bits. Example: at index 3 with key 5, the char is xored with 15
        // before the xorKey step. The loop keeps its index and key in DecodeCache's static fields,
        // so the lock stops concurrent calls from overwriting each other's counters.
        char[] charArray = str != null ? str.toCharArray() : null;
        synchronized (DecodeCache.lock) {
            DecodeCache.key = key;
            char[] decoded = new char[charArray.length];
            DecodeCache.index = 0;
            while (DecodeCache.index < charArray.length) {
                decoded[DecodeCache.index] = (char) ((charArray[DecodeCache.index] ^ (DecodeCache.index * DecodeCache.key)) ^ ((int) xorKey));
                DecodeCache.index++;
            }
            str = new String(decoded);
        }
        out[0] = str;
    }

    // Decodes an obfuscated name through the char table, reading the source backwards
    private static void decryptName(int[] codes, String chars, int offset, String byteSource, Object[] out) throws UnsupportedEncodingException {
        // Output char i comes from source position length - 1 - i, so with length 4, output 0
        // reads source 3. The byte branch adds the offset to the source value before indexing
        // charTable, while the other two branches subtract it. Every branch then subtracts
        // shiftKey. The codes array is read only when both mode flags are false. NameDecodeState's
        // shared fields hold the loop index and length, so the whole decode runs under its lock.
        byte[] bytes = byteSource != null ? byteSource.getBytes("") : null;
        char[] charArray = chars != null ? chars.toCharArray() : null;
        synchronized (NameDecodeState.lock) {
            char[] table = charTable;
            int shift = shiftKey;
            if (bytesMode) {
                char[] decoded = new char[(NameDecodeState.length = bytes.length)];
                NameDecodeState.index = 0;
                while (NameDecodeState.index < NameDecodeState.length) {
                    decoded[NameDecodeState.index] = (char) ((table[bytes[(NameDecodeState.length - 1) - NameDecodeState.index] + offset] - shift));
                    NameDecodeState.index++;
                }
                chars = new String(decoded);
            } else if (stringMode) {
                char[] decoded = new char[(NameDecodeState.length = charArray.length)];
                NameDecodeState.index = 0;
                while (NameDecodeState.index < NameDecodeState.length) {
                    decoded[NameDecodeState.index] = (char) ((table[charArray[(NameDecodeState.length - 1) - NameDecodeState.index] - offset] - shift));
                    NameDecodeState.index++;
                }
                chars = new String(decoded);
            } else {
                char[] decoded = new char[(NameDecodeState.length = codes.length)];
                NameDecodeState.index = 0;
                while (NameDecodeState.index < NameDecodeState.length) {
                    decoded[NameDecodeState.index] = (char) ((table[codes[(NameDecodeState.length - 1) - NameDecodeState.index] - offset] - shift));
                    NameDecodeState.index++;
                }
                chars = new String(decoded);
            }
        }
        out[0] = chars;
    }

    /**
     * Sets the keys and flags that both decoders read; it is called from the static initializer,
     * and calling it again would reset them to the same values.
     */
    static void initStatics() {
        xorKey = -920124994509232298L;
        stringMode = true;
        charTable = new char[]{};
        bytesMode = true;
        shiftKey = 181;
    }

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable passes through unchecked. The RuntimeException
        // return type only lets callers write throw sneakyThrow(e); the method never returns
        // normally.
        throw (T) thrown;
    }

    /**
     * Returns Object's hashCode, since Build does not override it.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
