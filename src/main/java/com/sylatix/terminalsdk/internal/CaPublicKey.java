/*
 * Holds one CA public key record whose six string fields Gson fills from the JSON names in the
 * annotations. The modulus, exponent and checksum strings become byte arrays through a converter
 * class and a static method whose names decodeString builds from byteTable. verifyChecksum joins a
 * terminal ID with the index, modulus and exponent, runs those bytes through a processor object
 * obtained by reflection, and rejects the key with XCA04 when the result differs from the stored
 * checksum bytes. The conversion paths read the static byteTable and nameTable, which the static
 * initializer sets when the class loads. Converter failures map to LibraryCheckedException codes
 * XCA02 and XCA03, and other throwables leave through sneakyThrow unchanged.
 */
package com.sylatix.terminalsdk.internal;

import com.google.gson.annotations.SerializedName;
import com.sylatix.terminalsdk.exception.ExceptionCode;
import com.sylatix.terminalsdk.exception.LibraryCheckedException;
import com.sylatix.terminalsdk.exception.LibraryUncheckedException;

import java.util.Arrays;

// 从 JSON -> 解析出公钥数据
//通过 Checksum 验证数据完整性
//如果验证失败 → 抛出异常
public final class CaPublicKey {

    /**
     * The class has no constructor or setters, so every field stays null until Gson supplies it
     * from a JSON object.
     */
    @SerializedName("CA_Public_Key_Index")
    private String mPublicKeyIndex;

    @SerializedName("CA_Public_Key_Algorithm_Indicator")
    private String mPublicKeyAlgorithm;

    @SerializedName("CA_Hash_Algorithm_Indicator")
    private String mHashAlgorithm;

    @SerializedName("CA_Public_Key_Modulus")
    private String mModulus;

    @SerializedName("CA_Public_Key_Exponent")
    private String mExponent;

    /**
     * verifyChecksum converts this value with the same converter used for the modulus and compares
     * the result with the bytes it computes.
     */
    @SerializedName("CA_Public_Key_Checksum")
    private String mChecksum;

    public final String getPublicKeyIndex() {
        return mPublicKeyIndex;
    }

    /**
     * The converter class and method are resolved by name on every call, then invoked statically
     * with the modulus string. A LibraryUncheckedException from the converter becomes XCA02, and
     * any other Exception becomes XCA03, both as LibraryCheckedException. An Error is not caught
     * by those handlers, so it passes through the outer catch and sneakyThrow as it is.
     */
    public final byte[] getModulusBytes() throws LibraryCheckedException {
        try {
            try {
                String modulus = this.mModulus;
                try {
                    Object[] args = {modulus};
                    byte[] table = byteTable;
                    byte lengthKey = table[8];
                    byte start = lengthKey;
                    Object[] className = new Object[1];
                    // Both the first character and the length of the class name come from
                    // table[8]; the table offset is that value with bits 0x12 set.
                    decodeString(start, (byte) (start | 0x12), lengthKey, className);
                    Class<?> converter = Class.forName((String) className[0]);
                    byte methodKey = table[4];
                    byte methodOffset = table[50];
                    Object[] methodName = new Object[1];
                    decodeString(methodKey, methodOffset, methodKey, methodName);
                    return (byte[]) converter.getMethod((String) methodName[0], String.class).invoke(null, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
            } catch (LibraryUncheckedException exception) {
                throw new LibraryCheckedException(ExceptionCode.XCA02);
            } catch (Exception exception) {
                throw new LibraryCheckedException(ExceptionCode.XCA03);
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Performs the same conversion and the same XCA02/XCA03 mapping as getModulusBytes, applied to
     * the exponent string.
     */
    public final byte[] getExponentBytes() throws LibraryCheckedException {
        try {
            try {
                String exponent = this.mExponent;
                try {
                    Object[] args = {exponent};
                    byte[] table = byteTable;
                    byte lengthKey = table[8];
                    byte start = lengthKey;
                    Object[] className = new Object[1];
                    decodeString(start, (byte) (start | 0x12), lengthKey, className);
                    Class<?> converter = Class.forName((String) className[0]);
                    byte methodKey = table[4];
                    byte methodOffset = table[50];
                    Object[] methodName = new Object[1];
                    decodeString(methodKey, methodOffset, methodKey, methodName);
                    return (byte[]) converter.getMethod((String) methodName[0], String.class).invoke(null, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
            } catch (LibraryUncheckedException exception) {
                throw new LibraryCheckedException(ExceptionCode.XCA02);
            } catch (Exception exception) {
                throw new LibraryCheckedException(ExceptionCode.XCA03);
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Runs from the static initializer before nameTable and buildNumber are assigned, and sets
     * byteTable, which decodeString and every conversion read.
     */
    static void initTables() {
        byteTable = new byte[]{};
        seed = 179;
    }

    public static byte[] byteTable = null;
    public static int seed = 0;
    private static byte[] nameTable;
    public static final int buildNumber;
    static {
        initTables();
        nameTable = new byte[]{};
        buildNumber = 245;
    }

    /**
     * The fields are appended in a fixed order: terminal ID, index, modulus, exponent.
     * StringBuffer appends a null String as the text "null", so a missing field or a change of
     * order changes the input to the check.
     */
    final void verifyChecksum(String termId) throws LibraryCheckedException {
        try {
            StringBuffer buffer = new StringBuffer();
            buffer.append(termId);
            buffer.append(mPublicKeyIndex);
            buffer.append(mModulus);
            buffer.append(mExponent);
            Object fieldValue = ((Class) ReflectionHelper.invokeObjectMethod(6912, '\u30cd', 40)).getField("").get(null);
            Object processor;
            try {
                Object[] args = {fieldValue};
                processor = ((Class) ReflectionHelper.invokeObjectMethod(6756, '\uf94c', 38))
                        .getMethod("", (Class) ReflectionHelper.invokeObjectMethod(6912, '\u30cd', 40)).invoke(null, args);
            } catch (Throwable e) {
                // Unwraps the invoke failure by calling a no-argument Throwable method whose name
                // decodeThrowableMethod builds. The result is rethrown when it is non-null;
                // otherwise the original exception is rethrown.
                Throwable original;
                try {
                    Object[] name = new Object[1];
                    decodeThrowableMethod(name);
                    original = (Throwable) Throwable.class.getMethod((String) name[0], null).invoke(e, null);
                } catch (Throwable e2) {
                    Throwable nested = e2.getCause();
                    if (nested != null) {
                        throw nested;
                    }
                    throw e2;
                }
                if (original != null) {
                    throw original;
                }
                throw e;
            }
            byte[] table;
            Object inputBytes;
            try {
                String text = buffer.toString();
                try {
                    Object[] args = {text};
                    table = byteTable;
                    byte lengthKey = table[8];
                    byte start = lengthKey;
                    Object[] className = new Object[1];
                    decodeString(start, (byte) (start | 0x12), lengthKey, className);
                    Class<?> converter = Class.forName((String) className[0]);
                    byte methodKey = table[4];
                    byte methodOffset = table[50];
                    Object[] methodName = new Object[1];
                    decodeString(methodKey, methodOffset, methodKey, methodName);
                    inputBytes = converter.getMethod((String) methodName[0], String.class).invoke(null, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
            } catch (LibraryUncheckedException exception) {
                throw new LibraryCheckedException(ExceptionCode.XCA02);
            } catch (Exception exception) {
                throw new LibraryCheckedException(ExceptionCode.XCA03);
            }
            // Passes half the character count of the joined text, rounded down: a 40-character
            // buffer gives 20, and so does a 41-character one.
            int length = buffer.length() / 2;
            byte[] computed;
            try {
                Object[] args = new Object[3];
                args[2] = length;
                args[1] = 0;
                args[0] = inputBytes;
                // Calls a (byte[], int, int) method on processor with the converted input, offset
                // 0 and that length; the byte[] it returns is the computed checksum.
                computed = (byte[]) ((Class) ReflectionHelper.invokeObjectMethod(6874, '\uc753', 38))
                        .getMethod("", byte[].class, int.class, int.class).invoke(processor, args);
            } catch (Throwable e) {
                Throwable original;
                try {
                    Object[] name = new Object[1];
                    decodeThrowableMethod(name);
                    original = (Throwable) Throwable.class.getMethod((String) name[0], null).invoke(e, null);
                } catch (Throwable e2) {
                    Throwable nested = e2.getCause();
                    if (nested != null) {
                        throw nested;
                    }
                    throw e2;
                }
                if (original != null) {
                    throw original;
                }
                throw e;
            }
            String checksum = this.mChecksum;
            byte[] expected;
            try {
                Object[] args = {checksum};
                // Reuses the table reference read during the input conversion. This conversion
                // sits outside the XCA02/XCA03 handlers, so its failures propagate unmapped.
                byte lengthKey = table[8];
                byte start = lengthKey;
                Object[] className = new Object[1];
                decodeString(start, (byte) (start | 0x12), lengthKey, className);
                Class<?> converter = Class.forName((String) className[0]);
                byte methodKey = table[4];
                byte methodOffset = table[50];
                Object[] methodName = new Object[1];
                decodeString(methodKey, methodOffset, methodKey, methodName);
                expected = (byte[]) converter.getMethod((String) methodName[0], String.class).invoke(null, args);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            // Arrays.equals requires the same length and every byte to match, so a result of a
            // different length also fails with XCA04.
            if (!Arrays.equals(computed, expected)) {
                throw new LibraryCheckedException(ExceptionCode.XCA04);
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // 从字节表解码字符串
    private static void decodeString(short start, int offset, byte lengthKey, Object[] out) {
        // Emits 46 - lengthKey * 26 characters, so lengthKey 0 gives 46 and lengthKey 1 gives 20.
        // The first character is start * 5 + 99 cut to a byte, and each later one subtracts the
        // next table byte plus 2, reading upward from offset + 5. new String(bytes, 0) uses zero
        // as the high byte, so each char equals its byte value from 0 to 255.
        byte[] table = byteTable;
        int value = start * 5 + 99;
        int index = offset + 4;
        int lengthShift = lengthKey * 26;
        byte[] chars = new byte[46 - lengthShift];
        int last = 45 - lengthShift;
        int position;
        if (table == null) {
            value = last + -value - 2;
            position = 0;
        } else {
            position = 0;
        }
        while (true) {
            chars[position] = (byte) value;
            int nextPosition = position + 1;
            if (position == last) {
                out[0] = new String(chars, 0);
                return;
            }
            index++;
            value = value + -table[index] - 2;
            position = nextPosition;
        }
    }

    // 解码用于从 Throwable 取内部异常的方法名
    private static void decodeThrowableMethod(Object[] out) {
        // Always builds 8 characters. Starting from a fixed value, it adds each of table[4]
        // through table[10] minus 9 and stores the result in out[0] for the callers' reflective
        // lookup on Throwable.
        byte[] table = nameTable;
        byte[] chars = new byte[8];
        int index = 4;
        int position;
        int value;
        if (table == null) {
            position = 0;
            index++;
            value = 4 + 7 - 9;
        } else {
            index = 4;
            value = 103;
            position = 0;
        }
        while (true) {
            chars[position] = (byte) value;
            if (position == 7) {
                out[0] = new String(chars, 0);
                return;
            }
            byte b = table[index];
            position++;
            index++;
            value = value + b - 9;
        }
    }

    /**
     * Ignores flag and returns Object's class-name-and-hash text, so toString never exposes the
     * key fields.
     */
    public final String describe(int flag) {
        return super.toString();
    }

    @Override
    public final String toString() {
        return describe(0);
    }

    /**
     * Erasure makes the cast unchecked, so checked throwables can leave methods that do not
     * declare them. The RuntimeException return type lets callers write throw sneakyThrow(...),
     * although the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
