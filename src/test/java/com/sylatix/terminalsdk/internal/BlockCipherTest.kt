/*
 * Checks that BlockCipher.cryptBlock turns a four-character block into something else and back,
 * using an 18-word key array, and that it leaves the key array unchanged. It also checks fixed
 * entries of the shared CipherTables s-boxes.
 */
package com.sylatix.terminalsdk.internal

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class BlockCipherTest {
    @Test
    fun blockEncryptedWithAKeyScheduleDecryptsBackWithTheSameKeys() {
        // The keys are rebuilt from the same formula at the end, to prove that cryptBlock does not
        // write into the array.
        val keys = IntArray(18) { it * 0x01010101 + 0x243F6A88 }
        val plain = charArrayOf('\u0123', '\u4567', '\u89AB', '\uCDEF')
        val block = plain.copyOf()

        BlockCipher.cryptBlock(block, keys, true)
        assertFalse(block.contentEquals(plain))
        BlockCipher.cryptBlock(block, keys, false)

        assertArrayEquals(plain, block)
        assertArrayEquals(IntArray(18) { it * 0x01010101 + 0x243F6A88 }, keys)
    }

    @Test
    fun sBoxesHoldThePiWordsAfterTheKeySchedule() {
        val boxes = CipherTables.instance.sBoxes
        assertEquals(0xD1310BA6.toInt(), boxes[0][0])
        assertEquals(0x4B7A70E9, boxes[1][0])
        // Index [3][255] assumes at least four boxes of at least 256 entries each.
        assertEquals(0x3AC372E6, boxes[3][255])
    }
}
