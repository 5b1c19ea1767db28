// Stand-in for the card-reader device SDK: the encrypted PIN block returned with a PIN entry result.
package com.stripe.bbpos.sdk

data class PinData(
    val epb: String? = null,
    val ksn: String? = null,
)
