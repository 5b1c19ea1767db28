/*
 * Checks that CreatePaymentIntentRequestMaker turns the SDK's PaymentIntentParameters into the
 * REST request model. A full set of parameters must map field by field, and a minimal set must
 * fall back to defaults.
 */
package com.stripe.stripeterminal.internal.common.makers

import com.stripe.proto.api.rest.CreatePaymentIntentRequest
import com.stripe.proto.api.rest.PaymentMethodOptions
import com.stripe.proto.api.rest.PaymentMethodOptions.CardPresent.RoutingParameters
import com.stripe.proto.api.rest.TransferData
import com.stripe.stripeterminal.external.models.CaptureMethod
import com.stripe.stripeterminal.external.models.CardPresentCaptureMethod
import com.stripe.stripeterminal.external.models.CardPresentParameters
import com.stripe.stripeterminal.external.models.CardPresentRoutingOptionParameters
import com.stripe.stripeterminal.external.models.PaymentIntentParameters
import com.stripe.stripeterminal.external.models.PaymentMethodOptionsParameters
import com.stripe.stripeterminal.external.models.PaymentMethodType
import com.stripe.stripeterminal.external.models.RoutingPriority
import org.junit.Assert.assertEquals
import org.junit.Test

class CreatePaymentIntentRequestMakerTest {
    @Test
    fun fromFullParameters() {
        // The mappings under test are as follows. CaptureMethod.Manual becomes "manual". Each
        // PaymentMethodType becomes a lowercase string such as "card_present".
        // CardPresentCaptureMethod.ManualPreferred becomes "manual_preferred".
        // RoutingPriority.INTERNATIONAL keeps its uppercase name. transferDataDestination is
        // wrapped in TransferData.
        val params = PaymentIntentParameters(
            amount = 1500, currency = "usd", captureMethod = CaptureMethod.Manual,
            allowedPaymentMethodTypes = listOf(PaymentMethodType.CARD_PRESENT, PaymentMethodType.INTERAC_PRESENT),
            description = "desc", metadata = mapOf("k" to "v"), receiptEmail = "a@b.c",
            statementDescriptor = "sd", statementDescriptorSuffix = "sfx", customer = "cus_1",
            transferGroup = "tg", applicationFeeAmount = 20, onBehalfOf = "acct_1",
            transferDataDestination = "acct_2", setupFutureUsage = "off_session",
            paymentMethodOptionsParameters = PaymentMethodOptionsParameters(
                CardPresentParameters(
                    true, false, CardPresentCaptureMethod.ManualPreferred,
                    CardPresentRoutingOptionParameters(RoutingPriority.INTERNATIONAL)
                )
            )
        )
        val expected = CreatePaymentIntentRequest(
            amount = 1500, capture_method = "manual", currency = "usd", description = "desc",
            metadata = mapOf("k" to "v"), payment_method_types = listOf("card_present", "interac_present"),
            receipt_email = "a@b.c", statement_descriptor = "sd", customer = "cus_1",
            transfer_group = "tg", application_fee_amount = 20, on_behalf_of = "acct_1",
            transfer_data = TransferData("acct_2"),
            payment_method_options = PaymentMethodOptions(
                PaymentMethodOptions.CardPresent(true, false, "manual_preferred", RoutingParameters("INTERNATIONAL"))
            ),
            statement_descriptor_suffix = "sfx", setup_future_usage = "off_session"
        )
        assertEquals(expected, CreatePaymentIntentRequestMaker.fromPaymentIntentParameters(params))
    }

    @Test
    fun fromMinimalParametersCardPresentOptionsStayEmpty() {
        // With only an amount and a currency, the capture method defaults to "automatic" and the
        // payment types to "card_present" alone. An empty CardPresent options object is still
        // expected, not a null payment_method_options.
        val expected = CreatePaymentIntentRequest(
            amount = 100, capture_method = "automatic", currency = "eur",
            payment_method_types = listOf("card_present"),
            payment_method_options = PaymentMethodOptions(PaymentMethodOptions.CardPresent())
        )
        assertEquals(expected, CreatePaymentIntentRequestMaker.fromPaymentIntentParameters(PaymentIntentParameters(100, "eur")))
    }
}
