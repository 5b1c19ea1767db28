/*
 * Checks Dashboard's price display, the events it emits as a ResultCallback, and how
 * checkSessionTimer hands a payload on to awaitConnection. The amount display flag is global, so
 * it is switched off after each test.
 */
package com.s.p

import android.os.Bundle
import android.view.View
import com.app.event.PaymentEvent
import com.app.feature.Feature
import com.app.service.FeatureFlags
import com.stripe.cots.callback.ResultCallback
import com.stripe.jvmcore.currency.Amount
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private val dashboard = Dashboard()

    /**
     * Fails unless the replay cache holds exactly one event.
     */
    private fun lastEvent() = dashboard.events.replayCache.single()

    @After
    fun resetFlags() = FeatureFlags.setEnabled(Feature.AMOUNT_DISPLAY, false)

    @Test
    fun showPriceFormatsTheAmountAndShowsItOnlyWhenTheFlagIsOn() {
        dashboard.showPrice(Amount(1234, "USD"))
        // With the flag off, the formatted value is still set but the view stays GONE. 1234 in USD
        // reads as $12.34.
        assertEquals("$12.34", dashboard.value)
        assertEquals(View.GONE, dashboard.viewState?.visibility)
        assertEquals(PaymentEvent.Waiting, lastEvent())

        FeatureFlags.setEnabled(Feature.AMOUNT_DISPLAY, true)
        dashboard.showPrice(Amount(1234, "KWD"))
        // KWD has three decimal places, so the same 1234 formats as 1.234.
        assertEquals("KWD1.234", dashboard.value)
        assertEquals(View.VISIBLE, dashboard.viewState?.visibility)
    }

    @Test
    fun callbackReportsFailureAndPayload() {
        val callback: ResultCallback = dashboard
        callback.onConnectionFailed()
        assertEquals(PaymentEvent.Failed, lastEvent())

        val payload = Bundle()
        callback.onPayloadReceived(payload)
        assertEquals(PaymentEvent.Connected(payload), lastEvent())
    }

    @Test
    fun checkSessionTimerHandsThePayloadToAwaitConnection() {
        val payload = Bundle()
        dashboard.checkSessionTimer(payload)
        // The payload passed to checkSessionTimer must be the same object that awaitConnection
        // returns.
        assertSame(payload, runBlocking { Dashboard.awaitConnection() })
    }
}
