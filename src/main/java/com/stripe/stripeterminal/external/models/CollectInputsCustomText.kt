/*
 * Holds the title and the optional description and button labels shown with one collected input;
 * the nested builder makes the same value step by step.
 */
package com.stripe.stripeterminal.external.models

/** The texts shown with one collected input. */
data class CollectInputsCustomText(
    val title: String,
    val description: String?,
    val skipButton: String?,
    val submitButton: String?
) {
    /**
     * The title is fixed when the builder is made, fields never set stay null, and each setter
     * returns the builder so calls chain up to build.
     */
    class Builder(private val title: String) {
        private var description: String? = null
        private var skipButton: String? = null
        private var submitButton: String? = null

        fun setDescription(description: String?) = apply { this.description = description }

        fun setSkipButton(skipButton: String?) = apply { this.skipButton = skipButton }

        fun setSubmitButton(submitButton: String?) = apply { this.submitButton = submitButton }

        fun build() = CollectInputsCustomText(title, description, skipButton, submitButton)
    }
}
