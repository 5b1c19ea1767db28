/*
 * Runs StackMachine through short opcode sequences and reads intResult or objectResult after them.
 * Within a test, one machine keeps its state from one sequence to the next, so later steps build
 * on values left by earlier ones.
 */
package com.stripe.cots.aidlservice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StackMachineTest {
    /**
     * Every opcode here must return 0 from execute, so a sequence that stops early fails at that
     * opcode.
     */
    private fun StackMachine.run(vararg opcodes: Int) = opcodes.forEach { assertEquals(0, execute(it)) }

    @Test
    fun opcodesWorkAsTheirCommentsState() {
        val machine = StackMachine("first", "second")
        machine.run(50, 40, 17, 23) // 7 % 3
        assertEquals(1, machine.intResult)
        machine.run(36, 36, 15, 23) // [2, 2] -> [4, 4, 128]
        assertEquals(128, machine.intResult)
        machine.run(23, 55)
        assertEquals(4, machine.intResult)
        machine.run(23, 31, 27, 23) // 0 + 101, duplicated
        assertEquals(101, machine.intResult)
        machine.run(23, 31, 19)
        assertEquals(1, machine.intResult)
        machine.run(31, 49)
        assertEquals(0, machine.intResult)
        machine.run(34, 6) // a popped null object gives 1
        assertEquals(1, machine.intResult)

        machine.run(1, 8) // push the slot-8 object and read it
        assertEquals("first", machine.objectResult)
        machine.run(12, 50, 40)
        machine.argumentCount = 2
        machine.run(2, 16) // the frame starts at the two arguments
        assertEquals(7, machine.intResult)
        machine.run(16)
        assertEquals(3, machine.intResult)
    }

    @Test
    fun framesHandObjectsOutOnceAndUnknownOpcodesComeBack() {
        val machine = StackMachine("first")
        machine.argumentCount = 1
        machine.run(1, 2, 3)
        assertEquals("first", machine.objectResult)
        machine.argumentCount = 0
        machine.run(2)
        // Repeating the frame steps with no arguments gives a null object, so the object is handed
        // out only once.
        machine.execute(3)
        assertNull(machine.objectResult)
        assertEquals(0, machine.execute(26))
        // Unknown opcodes such as 63 and -5 come back unchanged, while 26 returns 0.
        assertEquals(63, machine.execute(63))
        assertEquals(-5, machine.execute(-5))
    }
}
