/*
 * Converts public PaymentIntentParameters into the CreatePaymentIntentRequest proto. The nested
 * card-present options are built first, with each field read through a null-safe chain, so missing
 * option parameters leave that proto field null. They are then wrapped in PaymentMethodOptions and
 * passed, with the top-level fields, to the request constructor.
 */
package com.stripe.stripeterminal.internal.common.makers

import com.stripe.proto.api.rest.CreatePaymentIntentRequest
import com.stripe.proto.api.rest.PaymentMethodOptions
import com.stripe.proto.api.rest.TransferData
import com.stripe.stripeterminal.external.models.PaymentIntentParameters
import com.stripe.stripeterminal.internal.common.proto.ProtoConverter
import java.io.IOException

internal class CreatePaymentIntentRequestMaker {
    companion object {
        @Throws(IOException::class)
        fun fromPaymentIntentParameters(
            params: PaymentIntentParameters
        ): CreatePaymentIntentRequest {
            val cardPresent = PaymentMethodOptions.CardPresent.Builder()
                .request_extended_authorization(
                    params.paymentMethodOptionsParameters?.cardPresentParameters?.requestExtendedAuthorization
                )
                .request_incremental_authorization_support(
                    params.paymentMethodOptionsParameters?.cardPresentParameters?.requestIncrementalAuthorizationSupport
                )
                .capture_method(
                    params.paymentMethodOptionsParameters?.cardPresentParameters?.captureMethod?.key
                )
                .routing(
                    params.paymentMethodOptionsParameters?.cardPresentParameters?.routing?.requestedPriority?.let {
                        // The requested routing priority is mapped through ProtoConverter and sent
                        // by its enum name; routing stays null when no priority was requested.
                        PaymentMethodOptions.CardPresent.RoutingParameters(ProtoConverter.toProtoPriority(it).name)
                    }
                )
                .build()
            // card_present is always set, even when every field inside it is null.
            val paymentMethodOptions = PaymentMethodOptions.Builder().card_present(cardPresent).build()
            val allowedPaymentMethodTypes = params.allowedPaymentMethodTypes.map {
                it.typeName
            }
            // Arguments are positional, so their order must match the constructor's parameter
            // order. Swapping two fields of the same type, such as the strings, would still
            // compile but send the wrong values. Null metadata becomes an empty map.
            return CreatePaymentIntentRequest(
                params.amount,
                params.captureMethod.key,
                params.currency,
                params.description,
                params.metadata.orEmpty(),
                allowedPaymentMethodTypes,
                params.receiptEmail,
                params.statementDescriptor,
                params.customer,
                params.transferGroup,
                params.applicationFeeAmount,
                params.onBehalfOf,
                params.transferDataDestination?.let { TransferData(it) },
                paymentMethodOptions,
                params.statementDescriptorSuffix,
                params.setupFutureUsage
            )
        }
    }
}
