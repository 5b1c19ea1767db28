/*
 * Holds card-present payment details and flattens them into a positional list for the Flutter
 * side.
 */
package mek.stripeterminal.api

data class CardPresentDetailsApi (
    val brand: CardBrandApi?,
    val country: String?,
    val expMonth: Long,
    val expYear: Long,
    val fingerprint: String?,
    val funding: CardFundingTypeApi?,
    val last4: String?,
    val cardholderName: String?,
    val emvAuthData: String?,
    val generatedCard: String?,
    val incrementalAuthorizationStatus: IncrementalAuthorizationStatusApi?,
    val networks: CardNetworksApi?,
    val receipt: ReceiptDetailsApi?
) {

    /**
     * Position is the contract: enums travel as ordinals and nested objects as their own lists, so
     * reordering fields or constants changes decoding; nulls stay null.
     */
    fun serialize(): List<Any?> {
        return listOf(
            brand?.ordinal, country, expMonth, expYear, fingerprint, funding?.ordinal, last4, cardholderName, emvAuthData, generatedCard, incrementalAuthorizationStatus?.ordinal, networks?.serialize(), receipt?.serialize()
        )
    }
}
