/*
 * Checks that CartApi.deserialize reads a positional list whose numbers, top-level or in line
 * items, may be Int or Long, widening all to Long.
 */
package mek.stripeterminal.api

import org.junit.Assert.assertEquals
import org.junit.Test

class CartApiTest {
    @Test
    fun deserializeReadsLineItemsWithIntOrLongNumbers() {
        val cart = CartApi.deserialize(listOf("eur", 5, 1500L, listOf(listOf("Tea", 2L, 500), listOf("Cake", 1, 995L))))
        assertEquals(
            CartApi("eur", 5L, 1500L, listOf(CartLineItemApi("Tea", 2L, 500L), CartLineItemApi("Cake", 1L, 995L))),
            cart
        )
    }
}
