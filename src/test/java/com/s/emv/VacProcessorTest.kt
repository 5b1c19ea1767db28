/*
 * Runs a contactless transaction through VacProcessor against a scripted card. It checks the
 * commands sent, the tags stored and the outcome, then runs a card that gives a different
 * cryptogram type and a card that never answers.
 */
package com.s.emv

import com.visa.vac.tc.emvconverter.Utils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VacProcessorTest {
    /**
     * Two hex digits per byte, so hex("9000") is the two bytes 0x90 0x00.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    private fun tlv(tag: String, vararg parts: ByteArray) = Utils.toTlv(tag, parts.fold(ByteArray(0)) { a, b -> a + b })
    private val ok = hex("9000")

    /** A contactless card whose cryptogram type is [cid]; it records the commands it gets. */
    private inner class Card(private val cid: String) : CardTransceiver {
        val commands = mutableListOf<String>()
        override fun isCardPresent() = true
        override fun transceive(command: ByteArray): ByteArray {
            commands += Utils.getHexString(command)
            // Dispatches on the instruction byte: select (A4), get processing options (A8) and
            // read record (B2) each get a scripted reply ending in 9000. Any other instruction
            // gets 6D00.
            return when (command[1].toInt() and 0xFF) {
                // A select carrying 14 data bytes gets a directory reply naming one application.
                // Any other select gets that application's reply, whose PDOL asks for tag 9F02
                // with six bytes.
                0xA4 -> if (command[4].toInt() == 14) tlv("6F", tlv("A5", tlv("BF0C", tlv("61", tlv("4F", hex("A0000000031010")))))) + ok
                else tlv("6F", tlv("84", hex("A0000000031010")), tlv("A5", tlv("9F38", hex("9F0206")))) + ok
                0xA8 -> tlv("77", tlv("9F27", hex(cid)), tlv("9F26", hex("1122334455667788")), tlv("9F6C", hex("4000")),
                    tlv("94", hex("08010100"))) + ok
                0xB2 -> tlv("70", tlv("5A", hex("4761739001010010"))) + ok
                else -> hex("6D00")
            }
        }
    }

    @Test
    fun transactionRunsThroughTheKernelAndTheCardDecidesTheOutcome() {
        val tags = TagStore.getInstance().map
        // Removed first, so the checks below show that the processor stored DF01 itself.
        tags.remove("DF01")
        tags["9F02"] = hex("000000001250")
        tags["9C"] = hex("00")
        val processor = VacProcessor.getInstance(RuntimeEnvironment.getApplication())
        val card = Card("80")

        val result = processor.process(card)

        assertSame(TransactionResult.getInstance(), result)
        assertEquals(TransactionOutcome.COMPLETED, result.outcome)
        // The processing options request built from that PDOL carries the six bytes set into 9F02
        // above.
        assertEquals("80A8000008830600000000125000", card.commands[2])
        assertArrayEquals(hex("999999999999"), tags["DF01"])
        assertArrayEquals(hex("999999999999"), result.sensitiveTags["DF01"])
        assertArrayEquals(hex("DF03011E"), result.sensitiveTags["DF03"])
        assertArrayEquals(hex("4761739001010010"), result.nonSensitiveTags["5A"])
        assertEquals(null, result.nonSensitiveTags["DF01"])
        assertArrayEquals(hex("9000"), result.status)

        assertEquals(TransactionOutcome.DECLINED, processor.process(Card("00")).outcome)
        // A card that answers null ends as ABORTED.
        val silent = object : CardTransceiver {
            override fun isCardPresent() = true
            override fun transceive(command: ByteArray): ByteArray? = null
        }
        assertEquals(TransactionOutcome.ABORTED, processor.process(silent).outcome)
    }
}
