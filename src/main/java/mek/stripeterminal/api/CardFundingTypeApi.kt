/*
 * Funding types for a card: credit, debit or prepaid.
 */
package mek.stripeterminal.api

enum class CardFundingTypeApi {
    CREDIT,
    DEBIT,
    PREPAID
}
