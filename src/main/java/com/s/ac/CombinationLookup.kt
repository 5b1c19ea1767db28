/*
 * Looks up one entry in a ContactlessCombination by key, reading the list, the key and the value
 * through reflection instead of direct property access. Every class and field name used for that
 * is rebuilt at call time from the encodedStrings byte table by the two private decode overloads,
 * so the names never appear as literals. lookupString returns the matched value as it is, and
 * lookupBytes passes it to ByteDecoder.decode. Both scan the same way, stop at the first entry
 * whose key equals the argument, and fall back to defaultValue otherwise.
 */
package com.s.ac

import com.stripe.proto.model.config.ContactlessCombination
import java.nio.charset.StandardCharsets

object CombinationLookup {
    // Branch counters; they do not affect the returned values.
    private var branchCounter = 1
    private var marker = 0
    /**
     * Holds the seeds and step values that decode reads by index; a different byte anywhere
     * changes every name rebuilt from the positions after it.
     */
    private var encodedStrings: ByteArray? = null
    const val DECODE_SEED: Int = 3
    private var branchState = 0

    init {
        initMarker()
        // The object initializer runs before any method of the object can run, so the
        // encodedStrings!! reads in the lookups cannot see null.
        encodedStrings = byteArrayOf(101, -87, -103, -120, 10, -8, 5, 21, -4, -10, 4, 65, -67, 1, 4, 11, -5, 13, 57, -64, 0,
                5, -3, 7, 67, -61, 0, 13, 1, -5, 64, -51, -10, 3, 10, -1, 4, 59, -19, -42, 3, -4, 21, 0, -15, 10, 9,
                -12, 2, 50, -42, 4, 13, -5, -3, 15, -17, 13, -4, 3, 23, -9, -7, 18, 8, -10, 4, 65, -67, 1, 4, 11, -5,
                13, 57, -64, 0, 5, -3, 7, 67, -61, 0, 13, 1, -5, 64, -51, -10, 3, 10, -1, 4, 59, -36, -22, -8)
        val i = branchCounter + 85
        branchState = i % 128
    }

    /**
     * Finds the entry in combination whose key equals key and returns its string value, or
     * defaultValue if there is none.
     */
    @JvmStatic fun lookupString(combination: ContactlessCombination?, key: String?, defaultValue: String?): String? {
        var table = encodedStrings!!
        val combinationClassName = arrayOfNulls<Any>(1)
        // The class name is rebuilt from three bytes of the table on every call, and Class.forName
        // fails with ClassNotFoundException if the decoded text names no loadable class.
        decode((table[49] - 1).toByte(), table[20], table[10], combinationClassName)
        val combinationClass = Class.forName(combinationClassName[0] as String)
        table = encodedStrings!!
        val listFieldName = arrayOfNulls<Any>(1)
        // This is the name of the public field on the combination that holds its entries.
        decode(table[13], (-table[56]).toByte(), table[35], listFieldName)
        // Reading an instance field with a null combination throws NullPointerException. The field
        // value must be Iterable, or the cast fails.
        val entries = combinationClass.getField(listFieldName[0] as String).get(combination) as Iterable<*>

        var found: Any? = null
        for (entry in entries) {
            val b6 = encodedStrings!![20]
            val entryClassName = arrayOfNulls<Any>(1)
            // The seeds never change between passes, so each pass decodes and loads the same entry
            // class again.
            decode(30, b6, (b6.toInt() or 0x3c).toByte(), entryClassName)
            val entryClass = Class.forName(entryClassName[0] as String)
            val keyTable = encodedStrings!!
            val keyFieldName = arrayOfNulls<Any>(1)
            // This decodes the name of the entry field that is compared with key.
            decode(keyTable[20], (-keyTable[56]).toByte(), keyTable[48], keyFieldName)
            // This compares with equals, so a null key matches an entry whose key is null. Only
            // the first matching entry is used.
            if (entryClass.getField(keyFieldName[0] as String).get(entry) == key) {
                val i1 = branchCounter + 97
                branchState = i1 % 128
                found = entry
                break
            }
        }
        if (found != null) {
            val b6 = encodedStrings!![20]
            val entryClassName = arrayOfNulls<Any>(1)
            decode(30, b6, (b6.toInt() or 0x3c).toByte(), entryClassName)
            val entryClass = Class.forName(entryClassName[0] as String)
            // DECODE_SEED is the length seed here, so the value field name has DECODE_SEED + 3
            // characters.
            val b7 = DECODE_SEED.toByte()
            val b8 = (-encodedStrings!![38]).toByte()
            val valueFieldName = arrayOfNulls<Any>(1)
            decode(b7, b8, (b8.toInt() or 0x24).toByte(), valueFieldName)
            // The field must hold a String or null, and a null value falls through to
            // defaultValue.
            val value = entryClass.getField(valueFieldName[0] as String).get(found) as String?
            if (value != null) {
                val i1 = branchState
                val i2 = i1 + 117
                branchCounter = i2 % 128
                val i4 = i1 + 95
                branchCounter = i4 % 128
                if (i4 % 2 == 0) {
                    throw NullPointerException()
                }
                return value
            }
        }
        // defaultValue is returned unchanged when nothing matches or the matched value is null.
        return defaultValue
    }

    @JvmStatic
    @Throws(ClassNotFoundException::class, IllegalAccessException::class, NoSuchFieldException::class)
    fun lookupBytes(combination: ContactlessCombination?, key: String?, defaultValue: ByteArray?): ByteArray? {
        val i1 = branchCounter + 33
        branchState = i1 % 128
        var table = encodedStrings!!
        val combinationClassName = arrayOfNulls<Any>(1)
        decode((table[49] - 1).toByte(), table[20], table[10], combinationClassName)
        val combinationClass = Class.forName(combinationClassName[0] as String)
        table = encodedStrings!!
        val listFieldName = arrayOfNulls<Any>(1)
        decode(table[13], (-table[56]).toByte(), table[35], listFieldName)
        // The same rules as in lookupString apply: a null combination or a field that is not
        // Iterable makes this line throw.
        val entries = combinationClass.getField(listFieldName[0] as String).get(combination) as Iterable<*>

        var found: Any? = null
        for (entry in entries) {
            val b6 = encodedStrings!![20]
            val entryClassName = arrayOfNulls<Any>(1)
            decode(30, b6, (b6.toInt() or 0x3c).toByte(), entryClassName)
            val entryClass = Class.forName(entryClassName[0] as String)
            val keyTable = encodedStrings!!
            val keyFieldName = arrayOfNulls<Any>(1)
            decode(keyTable[20], (-keyTable[56]).toByte(), keyTable[48], keyFieldName)
            // As in lookupString, only the first entry whose key equals key by equals is used.
            if (entryClass.getField(keyFieldName[0] as String).get(entry) == key) {
                found = entry
                break
            }
        }
        if (found != null) {
            val b6 = encodedStrings!![20]
            val entryClassName = arrayOfNulls<Any>(1)
            decode(30, b6, (b6.toInt() or 0x3c).toByte(), entryClassName)
            val entryClass = Class.forName(entryClassName[0] as String)
            val b7 = DECODE_SEED.toByte()
            val b8 = (-encodedStrings!![38]).toByte()
            val valueFieldName = arrayOfNulls<Any>(1)
            decode(b7, b8, (b8.toInt() or 0x24).toByte(), valueFieldName)
            val value = entryClass.getField(valueFieldName[0] as String).get(found) as String?
            if (value != null) {
                val i3 = branchCounter + 101
                branchState = i3 % 128
                // defaultValue is never passed to ByteDecoder and is returned exactly as given.
                return ByteDecoder.decode(value)
            }
        }
        return defaultValue
    }

    @JvmStatic internal fun initMarker() {
        marker = 77
    }

    // Decodes one string from the encoded table into result[0].
    private fun decode(lengthSeed: Byte, startSeed: Byte, offsetSeed: Byte, result: Array<Any?>) {
        // Maps the seeds onto the byte decoder: the offset is offsetSeed + 4, the first output
        // value is startSeed + 99, and the last index is lengthSeed + 2, so the string has
        // lengthSeed + 3 characters, one per byte under ISO-8859-1.
        val str = String(decode(encodedStrings, offsetSeed + 4, startSeed + 99, lengthSeed + 2), StandardCharsets.ISO_8859_1)
        val i4 = branchCounter + 55
        branchState = i4 % 128
        result[0] = str
    }

    /**
     * Builds lastIndex + 1 bytes: the first is startValue, and each later byte is the previous
     * value minus the next table byte plus 2, with the table read from offset + 1 onward.
     */
    private fun decode(data: ByteArray?, offset: Int, startValue: Int, lastIndex: Int): ByteArray {
        val ba = ByteArray(lastIndex + 1)
        var value = startValue
        var step = offset
        var index: Int
        var position: Int
        if (data == null) {
            value = lastIndex
            index = step
            position = 0
        } else {
            position = 0
            step++
            ba[position] = value.toByte()
            // With lastIndex 0 the result is just the single startValue byte.
            if (position == lastIndex) {
                return ba
            }
            position++
            val next = data[step]
            // index now points at the table byte just used, and the loop advances it before each
            // following read.
            index = step
            step = next.toInt()
        }
        while (true) {
            // For example, startValue 100 followed by table bytes 5 and -3 gives 100, then 100 - 5
            // + 2 = 97, then 97 + 3 + 2 = 102; values wrap to a byte on each store.
            value = value - step + 2
            val i6 = branchState + 123
            branchCounter = i6 % 128
            index++
            ba[position] = value.toByte()
            // The loop ends as soon as the byte at lastIndex has been written, so no table byte
            // past the last one needed is read.
            if (position == lastIndex) {
                break
            }
            position++
            step = data!![index].toInt()
        }
        return ba
    }
}
