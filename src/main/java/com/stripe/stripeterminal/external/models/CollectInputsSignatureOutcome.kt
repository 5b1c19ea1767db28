/*
 * A signature input's result, with its flags, texts and the signature image as Base64 text.
 */
package com.stripe.stripeterminal.external.models

data class CollectInputsSignatureOutcome(
    val required: Boolean,
    val customText: CollectInputsCustomText,
    val skipped: Boolean,
    val base64EncodedSignatureImage: String?
) : CollectInputsOutcome()
