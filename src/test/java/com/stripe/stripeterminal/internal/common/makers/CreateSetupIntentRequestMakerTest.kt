/*
 * Checks that CreateSetupIntentRequestMaker copies the setup parameters into the request in the
 * same order. In both the full case and the all-default case it adds "card_present" as the only
 * payment method type.
 */
package com.stripe.stripeterminal.internal.common.makers

import com.stripe.proto.api.rest.CreateSetupIntentRequest
import com.stripe.stripeterminal.external.models.SetupIntentParameters
import org.junit.Assert.assertEquals
import org.junit.Test

class CreateSetupIntentRequestMakerTest {
    @Test
    fun fromFullAndMinimalParameters() {
        val full = SetupIntentParameters("cus_1", "desc", mapOf("k" to "v"), "off_session", "acct_1")
        assertEquals(
            CreateSetupIntentRequest("cus_1", "desc", mapOf("k" to "v"), listOf("card_present"), "off_session", "acct_1"),
            CreateSetupIntentRequestMaker.fromSetupIntentParameters(full)
        )
        assertEquals(
            CreateSetupIntentRequest(payment_method_types = listOf("card_present")),
            CreateSetupIntentRequestMaker.fromSetupIntentParameters(SetupIntentParameters())
        )
    }
}
