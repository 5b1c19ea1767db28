/*
 * Maps an Android Intent to its log model, keeping only the action and short component name, with
 * nulls turned into empty strings.
 */
package com.stripe.core.logging

fun android.content.Intent.toLogModel(): com.stripe.proto.model.observability.schema.android.Intent {
    return com.stripe.proto.model.observability.schema.android.Intent(
        action = this.action.orEmpty(),
        component = this.component?.toShortString().orEmpty()
    )
}
