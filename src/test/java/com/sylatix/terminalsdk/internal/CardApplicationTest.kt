/*
 * Checks how Gson reads CardApplication from JSON: which JSON key maps to which field, and the
 * default values when a key is missing. It also checks that copy() returns a separate object with
 * the same values.
 */
package com.sylatix.terminalsdk.internal

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CardApplicationTest {
    @Test
    fun applicationIsReadFromJsonAndCopied() {
        // The key "asi" fills applicationSelectionIndicator. The "data" array is present, yet both
        // TLV lists stay empty, and kernelId defaults to an empty string.
        val app = Gson().fromJson("""{"aid":"A0000000031010","asi":true,"data":["9F1A"]}""", CardApplication::class.java)

        assertEquals("A0000000031010", app.aid)
        assertEquals("", app.kernelId)
        assertTrue(app.applicationSelectionIndicator)
        assertTrue(app.aidTlvList.listOfBerTlv.isEmpty() && app.extraTlvList.listOfBerTlv.isEmpty())

        val copy = app.copy()
        assertNotSame(app, copy)
        assertEquals("A0000000031010", copy.aid)
        assertTrue(copy.aidTlvList.listOfBerTlv.isEmpty())

        // The key "kernelID" fills kernelId; without "asi" the indicator is false.
        val kernel = Gson().fromJson("""{"aid":"A0000000041010","kernelID":"02"}""", CardApplication::class.java)
        assertEquals("02", kernel.kernelId)
        assertFalse(kernel.applicationSelectionIndicator)
    }
}
