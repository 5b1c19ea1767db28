// Stand-in for the card-reader device SDK: the card data a check-card result carries.
package com.stripe.bbpos.sdk

/** Card data read by the reader; magstripe fields are null when the reader did not return them. */
data class CardData(
    val encTrack2: String? = null,
    val ksn: String? = null,
    val maskedPan: String? = null,
    val expiryDate: String? = null,
    val serviceCode: String? = null,
)
