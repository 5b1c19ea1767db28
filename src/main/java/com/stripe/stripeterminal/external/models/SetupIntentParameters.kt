package com.stripe.stripeterminal.external.models

/** What a new SetupIntent is created with. */
data class SetupIntentParameters(
    val customer: String? = null,
    val description: String? = null,
    val metadata: Map<String, String>? = null,
    val usage: String? = null,
    val onBehalfOf: String? = null
)
