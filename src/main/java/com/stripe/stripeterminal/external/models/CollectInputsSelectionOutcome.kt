/*
 * A selection input's result: its flags, shown texts, the offered options and the chosen index.
 */
package com.stripe.stripeterminal.external.models

data class CollectInputsSelectionOutcome(
    val required: Boolean,
    val customText: CollectInputsCustomText,
    val skipped: Boolean,
    val selectionOptions: List<String>,
    val selectedIndex: Int?
) : CollectInputsOutcome()
