/*
 * Checks that Build.getTypeCode maps a null priority to 15, the lowest type code.
 */
package com.s.ac

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuildTest {
    @Test
    fun typeCodeOfMissingPriorityIsLowest() {
        assertEquals(15, Build.getTypeCode(null))
    }
}
