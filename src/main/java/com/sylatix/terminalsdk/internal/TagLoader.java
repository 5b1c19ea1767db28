/*
 * Turns a JSON tag dictionary read from a BufferedReader into a map of Tag objects keyed by an
 * integer. parseTags has Gson read the whole stream into a TagDictionary and returns its non-empty
 * entry list. loadTags walks that list and, for each entry, calls static methods of a helper class
 * by reflection: one turns the tag text into bytes, one turns an entry's update array into source
 * signals, and one derives the map key from the bytes. Each class and method name passed to
 * reflection is rebuilt on every call by decodeString from encodedBytes, which the static
 * initializer sets together with decodeKey.
 */
package com.sylatix.terminalsdk.internal;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.exception.ExceptionCode;
import com.sylatix.terminalsdk.exception.LibraryUncheckedException;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

@SuppressWarnings("unchecked")
final class TagLoader
{
    public static byte[] encodedBytes = null;
    public static int decodeKey;
    // Counters driving the opaque control-flow checks.
    private static int flowState;
    private static int flowCounter;

    static {
        decodeKey = 0;
        // initEncodedBytes assigns decodeKey again, so the zero above holds only until this call;
        // the counters are set afterwards to 0 and 1.
        initEncodedBytes();
        flowState = 0;
        flowCounter = 1;
    }

    /**
     * Decodes a string from {@link #encodedBytes} and stores it in decodedStringBytes[0].
     */
    private static void decodeString( int numBytes,
                                      byte numBytesMask, int decodeKeyMask, Object[] decodedStringBytes )
    {
        // The output shrinks by two bytes per unit of numBytes, for example numBytes 16 gives 46 -
        // 32 = 14 bytes; the first byte is 115 minus numBytesMask.
        int length = 46 - numBytes * 2;
        int value = 115 - numBytesMask;
        byte bytecodes[] = encodedBytes;
        // Reading starts at decodeKeyMask + 5 because index is incremented before each read; every
        // later byte is the previous one minus encodedBytes[index] minus 2, cut to a byte.
        int index = decodeKeyMask + 4;
        byte bytes[] = new byte[length];
        int pos;

        if (bytecodes == null) {
            value = index + -value - 2;
            pos = 0;
        } else {
            pos = 0;
        }
        while (true) {
            index++;
            int next = pos + 1;
            bytes[pos] = (byte) value;
            if (next == length) {
                // new String(bytes, 0) uses the high-byte constructor, so each char is the byte's
                // unsigned value; the result leaves through the one-element array because the
                // method returns void.
                decodedStringBytes[0] = new String(bytes, 0);
                return;
            }
            value = value + -bytecodes[index] - 2;
            pos = next;
        }
    }

    private static final ArrayList<TagDefinition> parseTags(
                                                            BufferedReader bufferedReader )
            throws LibraryUncheckedException
    {
        Gson gson = new Gson();
        TagDictionary tagDictionary;

        try {

            // Gson fills TagDictionary.dataDictionary with TagDefinition entries by field name;
            // I/O failures become X0132 and malformed JSON becomes X0133.
            tagDictionary = gson.fromJson( bufferedReader,
                                                             TagDictionary.class);


        } catch (JsonIOException jsonIOException) {

            throw new LibraryUncheckedException(  ExceptionCode.X0132);

        } catch (JsonSyntaxException jsonSyntaxException) {

            throw new LibraryUncheckedException(
                    ExceptionCode.X0133);
        }

        // Gson returns null when the reader is already at end of input, so an empty resource is
        // reported as X6F31, the same code getDataDictionary uses for a missing list.
        if (tagDictionary == null)
            throw new LibraryUncheckedException(ExceptionCode.X6F31);

        // ~sum + (sum << 1) is sum - 1, so flowCounter becomes flowState + 61; next then adds
        // 0x41, giving 126 from state 0, which is even and lets the list return.
        int sum = flowState + 62;
        int mixed = ~sum + (sum << 1);
        flowCounter = mixed % 128;
        ArrayList<TagDefinition> arrayList = tagDictionary.getDataDictionary();
        int counter = flowCounter;
        int low = counter & 0x41;
        int next = ((counter | 0x41) & ~low) - ~(low << 1) - 1;
        flowState = next % 128;

        if (next % 2 != 0)
            throw new ArithmeticException();

        return arrayList;
    }

    protected static final HashMap<Integer,
                   Tag> loadTags( BufferedReader bufferedReader )
            throws LibraryUncheckedException
    {
        // A new map is built on each call; an entry whose key equals an earlier one replaces it,
        // since HashMap.put overwrites.
        HashMap<Integer, Tag> hashMap = new HashMap<>();
        Iterator<TagDefinition> iterator = TagLoader.parseTags(
                                                               bufferedReader
                                                               ).iterator();
        int counter = flowCounter;
        int low = counter & 0x35;
        int high = (counter ^ 0x35 | low) << 1;
        int negated = -((counter | 0x35) & ~low);
        int sum = (high ^ negated) + ((negated & high) << 1);
        flowState = sum % 128;
        while (iterator.hasNext()) {
            int current = flowCounter;
            int step = (current ^ 0x67) + ((current & 0x67) << 1);
            flowState = step % 128;
            TagDefinition definition = iterator.next();
            String tagText = definition.getTag();

            byte[] encoded;
            byte[] tagBytes;
            try {
                Object[] args = {tagText};
                encoded = encodedBytes;
                // Fixed offsets 5 and 31 of encodedBytes seed the class name in all three
                // reflective blocks, while each block takes different bytes for its method name.
                byte classSeed = encoded[5];
                byte classOffset = encoded[31];
                Object[] className = new Object[1];
                decodeString(classSeed, (byte) (classSeed | 0x10), classOffset, className);
                Class<?> helper = Class.forName((String) className[0]);
                byte methodSeed = encoded[11];
                byte methodValue = encoded[24];
                Object[] methodName = new Object[1];
                decodeString(methodSeed, methodValue, (byte) (methodValue << 2), methodName);
                // The helper method is static, so invoke gets null as receiver; its byte[] result
                // is stored in the Tag and also feeds the key lookup below.
                tagBytes = (byte[]) helper.getMethod((String) methodName[0], String.class).invoke(null, args);
            } catch( Throwable e)
            {
                // Reflection wraps an exception thrown by the helper in InvocationTargetException,
                // so the cause is rethrown when present; otherwise the lookup or decoding failure
                // itself propagates.
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw sneakyThrow(cause);
                }
                throw sneakyThrow(e);
            }
            // Enum.valueOf needs the format text to match a Tag.Format constant exactly; an
            // unknown name throws IllegalArgumentException and a missing one NullPointerException,
            // which ends the whole load.
            Tag.Format format = Tag.Format.valueOf( definition.getFormat()
                                                                );
            String[] streamArray = definition.getUpdate();
            Tag tag;
            // Entries with an update array use the Tag constructor that also takes signals; the
            // helper gets the array and Tag.SourceSignal.class and must return a SourceSignal
            // array, or the cast below fails.
            if (streamArray != null) {
                Object result;
                try {
                    Object[] args = new Object[2];
                    args[1] = Tag.SourceSignal.class;
                    args[0] = streamArray;
                    byte classSeed = encoded[5];
                    byte classOffset = encoded[31];
                    Object[] className = new Object[1];
                    decodeString(classSeed, (byte) (classSeed | 0x10), classOffset, className);
                    Class<?> helper = Class.forName((String) className[0]);
                    byte methodSeed = encoded[42];
                    byte methodValue = encoded[5];
                    Object[] methodName = new Object[1];
                    decodeString(methodSeed, methodValue, (byte) (methodValue | 0x3f), methodName);
                    result = helper.getMethod((String) methodName[0], String[].class, Class.class).invoke(null, args);
                } catch( Throwable e)
                {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw sneakyThrow(cause);
                    }
                    throw sneakyThrow(e);
                }
                Tag.SourceSignal[] signals = (Tag.SourceSignal[]) result;
                tag = new Tag(tagBytes,
                              format, definition.getMinLen(),
                              definition.getMaxLen(),
                              definition.getName(),
                              definition.getTemplate(),
                              definition.getBlockSize(),
                              signals,
                              definition.getError());
                int state = flowState;
                int update = (state & 0x65) + (state | 0x65);
                flowCounter = update % 128;
            } else {
                tag = new Tag( tagBytes,format,
                               definition.getMinLen(),
                               definition.getMaxLen(),
                               definition.getName(),
                               definition.getTemplate(),
                               definition.getBlockSize(),
                               definition.getError());
                int state = flowCounter;
                int update = (state & 0x2f) + (state | 0x2f);
                flowState = update % 128;
            }

            int key;
            try {
                Object[] args = {tagBytes};
                byte classSeed = encoded[5];
                byte classOffset = encoded[31];
                Object[] className = new Object[1];
                decodeString(classSeed, (byte) (classSeed | 0x10), classOffset, className);
                Class<?> helper = Class.forName((String) className[0]);
                // With decodeKey at 184 from initEncodedBytes, 184 & 0x54 is 16, so decodeString
                // builds a 46 - 32 = 14 byte name here.
                byte methodSeed = (byte) (decodeKey & 0x54);
                byte methodValue = encoded[57];
                byte methodOffset = (byte) (encoded[2] - 1);
                Object[] methodName = new Object[1];
                decodeString(methodSeed, methodValue, methodOffset, methodName);
                // The helper's Integer result is unboxed into key, so a null return throws
                // NullPointerException here.
                key = (Integer) helper.getMethod((String) methodName[0], byte[].class).invoke(null, args);
            } catch( Throwable e)
            {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw sneakyThrow(cause);
                }
                throw sneakyThrow(e);
            }
            hashMap.put( key, tag);

            int last = flowCounter;
            int lowBits = last & 0xb;
            int highBits = -(-(last | 0xb));
            int next = ((lowBits | highBits) << 1) - (highBits ^ lowBits);
            flowState = next % 128;
        }

        int current = flowCounter;
        int mixed = current & ~0x51 | ~current & 0x51;
        int carry = (current & 0x51) << 1;
        int done = (mixed & carry) + (carry | mixed);
        flowState = done % 128;
        return hashMap;
    }

    static void initEncodedBytes()
    {
        // Runs from the static initializer before the counters are set, fixing decodeKey at 184
        // for the key lookup in loadTags.
        encodedBytes = new byte[] {};
        decodeKey = 184;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // T is erased, so the cast checks nothing and the throwable leaves unchanged even when
        // checked; the RuntimeException return type lets callers write throw sneakyThrow(e) so
        // every catch path ends in a throw.
        throw (T) thrown;
    }


    /**
     * Gson target: the dataDictionary field name must match the key in the JSON object.
     */
    static class TagDictionary {
        public ArrayList<TagDefinition> dataDictionary;
        private static int flowCounter = 1;
        private static int flowState;

        public ArrayList<TagDefinition> getDataDictionary()
                throws LibraryUncheckedException {
            // From the initial flowCounter 1, n is 90, which is even, so the list checks below run
            // and flowState becomes 90.
            int n = flowCounter + 89;
            flowState = n % 128;
            if (n % 2 != 0) {
                throw null;
            }

            ArrayList<TagDefinition> arrayList = this.dataDictionary;
            // A JSON object without dataDictionary leaves the field null and gives X6F31, and an
            // empty list gives X6F32, so callers always receive at least one entry.
            if (arrayList == null) {
                throw new LibraryUncheckedException( ExceptionCode.X6F31);
            } else if (arrayList.size() == 0) {


                throw new LibraryUncheckedException(   ExceptionCode.X6F32);
            } else {
                int counter = flowCounter;
                int sum = (counter & ~0x65 | ~counter & 0x65) + ((counter & 0x65) << 1);
                flowState = sum % 128;
                return this.dataDictionary;
            }
        }

    }
}
