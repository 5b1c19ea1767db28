package mek.stripeterminal.api

data class CardNetworksApi(
    val available: List<CardBrandApi>,
    val preferred: String?
) {

    /**
     * Fields go out as a positional list in declaration order; the available brands travel as
     * a list of ordinals.
     */
    fun serialize(): List<Any?> {
        return listOf(
            available.map { it.ordinal }, preferred
        )
    }
}
