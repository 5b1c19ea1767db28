/*
 * Checks that CollectInputsExternalModelTransformer maps each reader input to an outcome model,
 * keeping the input order. Signature and selection inputs carry over their flags and texts. Every
 * other input type becomes a signature-shaped placeholder titled with the type's lowercase name.
 */
package com.stripe.stripeterminal.internal.common.terminalsession.transform

import com.stripe.proto.api.sdk.QueryCollectInputsResponse.SuccessfullyCompleted
import com.stripe.proto.api.sdk.QueryCollectInputsResponse.SuccessfullyCompleted.Input
import com.stripe.proto.api.sdk.QueryCollectInputsResponse.SuccessfullyCompleted.Input.InputType
import com.stripe.stripeterminal.external.models.CollectInputsCustomText
import com.stripe.stripeterminal.external.models.CollectInputsSelectionOutcome
import com.stripe.stripeterminal.external.models.CollectInputsSignatureOutcome
import org.junit.Assert.assertEquals
import org.junit.Test

class CollectInputsExternalModelTransformerTest {
    private val texts = Input.CustomText("Title", "Desc", "Skip", "Submit")

    /**
     * The flags and texts of the input are not carried into the placeholder. For example, the
     * email input has flags false and true, yet its outcome has true and false and no description.
     */
    private fun placeholder(title: String) =
        CollectInputsSignatureOutcome(true, CollectInputsCustomText(title, null, null, null), false, null)

    @Test
    fun transformsEachInputInOrder() {
        val inputs = listOf(
            Input(InputType.SIGNATURE, true, false, texts, Input.Signature("aW1n")),
            Input(InputType.SIGNATURE, false, true),
            Input(InputType.SELECTION, false, true, texts),
            Input(InputType.EMAIL, false, true, texts),
            Input(InputType.TEXT), Input(InputType.NUMERIC), Input(InputType.PHONE), Input(InputType.INPUT_TYPE_INVALID)
        )
        // A signature input with no texts gets an empty title and null for the other texts. The
        // selection outcome keeps title, description and skip text, but drops the submit text and
        // gets an empty list of choices.
        val expected = listOf(
            CollectInputsSignatureOutcome(true, CollectInputsCustomText("Title", "Desc", "Skip", "Submit"), false, "aW1n"),
            CollectInputsSignatureOutcome(false, CollectInputsCustomText("", null, null, null), true, null),
            CollectInputsSelectionOutcome(false, CollectInputsCustomText("Title", "Desc", "Skip", null), true, emptyList(), null),
            placeholder("email"), placeholder("text"), placeholder("numeric"), placeholder("phone"), placeholder("invalid")
        )
        assertEquals(expected, CollectInputsExternalModelTransformer().transform(SuccessfullyCompleted(inputs)))
    }
}
