/*
 * Turns each input of a completed collect-inputs query into one outcome, choosing the model by the
 * input's type. Because the when has no else branch and is used as an expression, it must cover
 * every enum value, so a new input type fails compilation until it is handled here.
 */
package com.stripe.stripeterminal.internal.common.terminalsession.transform

import com.stripe.proto.api.sdk.QueryCollectInputsResponse
import com.stripe.stripeterminal.external.models.CollectInputsCustomText
import com.stripe.stripeterminal.external.models.CollectInputsOutcome
import com.stripe.stripeterminal.external.models.CollectInputsSelectionOutcome
import com.stripe.stripeterminal.external.models.CollectInputsSignatureOutcome

/**
 * Maps the inputs of a [QueryCollectInputsResponse.SuccessfullyCompleted] to external
 * [CollectInputsOutcome] models. Input types other than signature and selection are mapped
 * to placeholder signature outcomes.
 */
internal class CollectInputsExternalModelTransformer {
    fun transform(
        successfullyCompleted: QueryCollectInputsResponse.SuccessfullyCompleted,
    ): List<CollectInputsOutcome> {
        // map yields one outcome per input in the same order; an empty input list gives an empty
        // result.
        return successfullyCompleted.inputs.map {
            when (it.type) {
                // Invalid-type inputs get a fixed outcome: required, not skipped, titled "invalid"
                // and with no image. The input's own flags and text are ignored.
                QueryCollectInputsResponse.SuccessfullyCompleted.Input.InputType.INPUT_TYPE_INVALID ->
                    CollectInputsSignatureOutcome(
                        required = true,
                        customText = CollectInputsCustomText.Builder("invalid").build(),
                        skipped = false,
                        base64EncodedSignatureImage = null
                    )
                // Signature inputs copy their required and skipped flags. A missing custom_text
                // gives an empty title and null description and button labels, and a missing
                // signature leaves the image null.
                QueryCollectInputsResponse.SuccessfullyCompleted.Input.InputType.SIGNATURE ->
                    CollectInputsSignatureOutcome(
                        required = it.required,
                        customText =
                            CollectInputsCustomText.Builder(
                                title = it.custom_text?.title.orEmpty()
                            )
                                .setDescription(it.custom_text?.description)
                                .setSkipButton(it.custom_text?.skip_button)
                                .setSubmitButton(it.custom_text?.submit_button)
                                .build(),
                        skipped = it.skipped,
                        base64EncodedSignatureImage = it.signature?.value_
                    )
                // Selection inputs take the same text fields minus the submit button.
                // selectionOptions is always empty and selectedIndex is null, so no option data
                // from the input reaches the outcome.
                QueryCollectInputsResponse.SuccessfullyCompleted.Input.InputType.SELECTION ->
                    CollectInputsSelectionOutcome(
                        required = it.required,
                        customText =
                            CollectInputsCustomText.Builder(
                                title = it.custom_text?.title.orEmpty()
                            )
                                .setDescription(it.custom_text?.description)
                                .setSkipButton(it.custom_text?.skip_button)
                                .build(),
                        skipped = it.skipped,
                        selectionOptions = emptyList(),
                        selectedIndex = null
                    )
                // Email, text, numeric and phone inputs follow the invalid-type pattern, each
                // differing only in its fixed title, so no value entered for them is returned.
                QueryCollectInputsResponse.SuccessfullyCompleted.Input.InputType.EMAIL ->
                    CollectInputsSignatureOutcome(
                        required = true,
                        customText = CollectInputsCustomText.Builder("email").build(),
                        skipped = false,
                        base64EncodedSignatureImage = null
                    )
                QueryCollectInputsResponse.SuccessfullyCompleted.Input.InputType.TEXT ->
                    CollectInputsSignatureOutcome(
                        required = true,
                        customText = CollectInputsCustomText.Builder("text").build(),
                        skipped = false,
                        base64EncodedSignatureImage = null
                    )
                QueryCollectInputsResponse.SuccessfullyCompleted.Input.InputType.NUMERIC ->
                    CollectInputsSignatureOutcome(
                        required = true,
                        customText = CollectInputsCustomText.Builder("numeric").build(),
                        skipped = false,
                        base64EncodedSignatureImage = null
                    )
                QueryCollectInputsResponse.SuccessfullyCompleted.Input.InputType.PHONE ->
                    CollectInputsSignatureOutcome(
                        required = true,
                        customText = CollectInputsCustomText.Builder("phone").build(),
                        skipped = false,
                        base64EncodedSignatureImage = null
                    )
            }
        }
    }
}
