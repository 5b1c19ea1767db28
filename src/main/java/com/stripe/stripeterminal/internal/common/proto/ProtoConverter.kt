/*
 * Maps external model values onto their proto counterparts; the when over RoutingPriority is
 * exhaustive, so a new enum value fails to compile until it gets a mapping here.
 */
package com.stripe.stripeterminal.internal.common.proto

import com.stripe.proto.api.rest.PaymentMethodOptions.CardPresent.RoutingParameters.RequestedPriority
import com.stripe.stripeterminal.external.models.RoutingPriority

/** Turns external models into their proto counterparts. */
internal object ProtoConverter {
    fun toProtoPriority(priority: RoutingPriority): RequestedPriority = when (priority) {
        RoutingPriority.DOMESTIC -> RequestedPriority.DOMESTIC
        RoutingPriority.INTERNATIONAL -> RequestedPriority.INTERNATIONAL
    }
}
