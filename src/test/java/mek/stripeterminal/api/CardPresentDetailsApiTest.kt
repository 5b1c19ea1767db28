/*
 * Checks that CardPresentDetailsApi.serialize produces a positional list. Enums become their
 * ordinals, nested objects become nested lists in the same way, and nulls keep their slots.
 */
package mek.stripeterminal.api

import org.junit.Assert.assertEquals
import org.junit.Test

class CardPresentDetailsApiTest {
    @Test
    fun serializeGivesPositionalListWithOrdinalsAndNestedLists() {
        val details = CardPresentDetailsApi(
            CardBrandApi.VISA, "DE", 12L, 2030L, null, CardFundingTypeApi.DEBIT, "4242", null, null, null,
            IncrementalAuthorizationStatusApi.SUPPORTED,
            CardNetworksApi(listOf(CardBrandApi.VISA, CardBrandApi.INTERAC), "visa"),
            ReceiptDetailsApi("credit", "VISA", "123", "00", "AC", "A0000000031010", "E800", "0000000000")
        )
        assertEquals(
            listOf(
                CardBrandApi.VISA.ordinal, "DE", 12L, 2030L, null, CardFundingTypeApi.DEBIT.ordinal, "4242", null, null, null,
                IncrementalAuthorizationStatusApi.SUPPORTED.ordinal,
                listOf(listOf(CardBrandApi.VISA.ordinal, CardBrandApi.INTERAC.ordinal), "visa"),
                listOf("credit", "VISA", "123", "00", "AC", "A0000000031010", "E800", "0000000000")
            ),
            details.serialize()
        )
        // With only the two required numbers set, all thirteen slots are still present, and the
        // rest are null.
        val bare = CardPresentDetailsApi(null, null, 1L, 2L, null, null, null, null, null, null, null, null, null)
        assertEquals(listOf(null, null, 1L, 2L, null, null, null, null, null, null, null, null, null), bare.serialize())
    }
}
