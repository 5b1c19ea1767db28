/*
 * Card brands, which CardNetworksApi sends by ordinal, so entry order matters.
 */
package mek.stripeterminal.api

enum class CardBrandApi {
    AMEX,
    DINERS_CLUB,
    DISCOVER,
    JCB,
    MASTER_CARD,
    UNION_PAY,
    VISA,
    INTERAC,
    EFTPOS_AU
}
