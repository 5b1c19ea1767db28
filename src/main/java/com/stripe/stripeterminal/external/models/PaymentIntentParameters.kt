/*
 * Gathers what a new PaymentIntent is created with: only amount and currency have no default,
 * capture is automatic and card_present is the only allowed type unless given otherwise. Most
 * enums here carry the lowercase string each value stands for.
 */
package com.stripe.stripeterminal.external.models

/** What a new PaymentIntent is created with. */
data class PaymentIntentParameters(
    val amount: Long,
    val currency: String,
    val captureMethod: CaptureMethod = CaptureMethod.Automatic,
    val allowedPaymentMethodTypes: List<PaymentMethodType> = listOf(PaymentMethodType.CARD_PRESENT),
    val description: String? = null,
    val metadata: Map<String, String>? = null,
    val receiptEmail: String? = null,
    val statementDescriptor: String? = null,
    val statementDescriptorSuffix: String? = null,
    val customer: String? = null,
    val transferGroup: String? = null,
    val applicationFeeAmount: Long? = null,
    val onBehalfOf: String? = null,
    val transferDataDestination: String? = null,
    val setupFutureUsage: String? = null,
    val paymentMethodOptionsParameters: PaymentMethodOptionsParameters? = null
)

/**
 * key is the string form of each capture method, so Manual gives "manual".
 */
enum class CaptureMethod(val key: String) {
    Automatic("automatic"),
    Manual("manual")
}

enum class PaymentMethodType(val typeName: String) {
    CARD_PRESENT("card_present"),
    INTERAC_PRESENT("interac_present")
}

/**
 * Nests the card-present options one level down; it defaults to null.
 */
data class PaymentMethodOptionsParameters(
    val cardPresentParameters: CardPresentParameters? = null
)

/**
 * Each option defaults to null, so only those given carry a value.
 */
data class CardPresentParameters(
    val requestExtendedAuthorization: Boolean? = null,
    val requestIncrementalAuthorizationSupport: Boolean? = null,
    val captureMethod: CardPresentCaptureMethod? = null,
    val routing: CardPresentRoutingOptionParameters? = null
)

enum class CardPresentCaptureMethod(val key: String) {
    ManualPreferred("manual_preferred")
}

data class CardPresentRoutingOptionParameters(
    val requestedPriority: RoutingPriority? = null
)

/**
 * Carries no string key; ProtoConverter.toProtoPriority maps it onto the proto's
 * RequestedPriority.
 */
enum class RoutingPriority {
    DOMESTIC,
    INTERNATIONAL
}
