/*
 * Checks that TagRepository, set up with a ResourceProvider that has no resources, builds empty
 * tables without opening any resource. It also checks how Gson reads a TagDefinition from JSON.
 */
package com.sylatix.terminalsdk.internal

import com.google.gson.Gson
import com.sylatix.terminalsdk.listeners.ResourceProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.InputStream

class TagRepositoryTest {
    @Test
    fun withoutTagTablesTheRepositoryHoldsEmptyTables() {
        val asked = mutableListOf<String>()
        // initialize has to run before getInstance. Because openResource throws, the test fails if
        // the repository tries to open any resource after hasResource has returned false.
        TagRepository.initialize(object : ResourceProvider {
            override fun hasResource(name: String): Boolean = false.also { asked += name }
            override fun openResource(name: String): InputStream = throw AssertionError(name)
        })

        val repository = TagRepository.getInstance()

        // The repository asks for four distinct resource names; duplicate requests are counted
        // only once.
        assertEquals(4, asked.toSet().size)
        assertTrue(repository.tablesC.isEmpty() && repository.tablesE.isEmpty())
        assertTrue(repository.tablesB.isEmpty() && repository.tablesF.isEmpty())
    }

    @Test
    fun tagDefinitionIsReadFromJson() {
        val json = """{"tag":"9F02","name":"Amount, Authorised","format":"N","minLen":6,"maxLen":6,
            "template":["70","77"],"update":["K","ACT"],"error":"bad amount"}"""

        val definition = Gson().fromJson(json, TagDefinition::class.java)

        assertEquals("9F02", definition.tag)
        assertEquals("Amount, Authorised", definition.name)
        assertEquals("N", definition.format)
        assertEquals(6, definition.minLen)
        assertEquals(6, definition.maxLen)
        // blockSize is not in the JSON, yet it reads as 1.
        assertEquals(1, definition.blockSize)
        assertArrayEquals(arrayOf("70", "77"), definition.template)
        assertArrayEquals(arrayOf("K", "ACT"), definition.update)
        assertEquals("bad amount", definition.error)
    }
}
