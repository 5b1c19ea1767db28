/*
 * Launches SimulatedContactlessPaymentActivity under Robolectric with a card Bundle as its payload
 * and clicks one button. It then checks what reached the ResultCallback and that the activity is
 * finishing. The primary button hands the payload over, and the secondary one reports a failed
 * connection without it.
 */
package com.stripe.cots.simulator

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import com.stripe.cots.R
import com.stripe.cots.callback.ResultCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SimulatedContactlessPaymentActivityTest {
    /**
     * Records callback calls in order, with onConnectionFailed logged as the string finished.
     */
    private val calls = mutableListOf<Any>()

    private val callback = object : ResultCallback {
        override fun onConnectionFailed() {
            calls += "finished"
        }

        override fun onPayloadReceived(parcelable: Parcelable) {
            calls += parcelable
        }
    }

    private val card = Bundle().apply { putString("pan", "4242") }

    private fun clickOn(buttonId: Int): SimulatedContactlessPaymentActivity {
        // The callback is registered on the class before the activity is built, so it is in place
        // when the click handler runs.
        SimulatedContactlessPaymentActivity.setResultCallback(callback)
        val intent = Intent(RuntimeEnvironment.getApplication(), SimulatedContactlessPaymentActivity::class.java)
            .putExtra(SimulatedContactlessPaymentActivity.EXTRA_PAYLOAD, card)
        // setup() takes the activity through creation and resume, so its buttons exist before the
        // click.
        val activity = Robolectric.buildActivity(SimulatedContactlessPaymentActivity::class.java, intent).setup().get()
        activity.findViewById<View>(buttonId)!!.performClick()
        return activity
    }

    @Test
    fun primaryButtonPresentsTheCardAndFinishes() {
        val activity = clickOn(R.id.cots_primary_button)
        // Exactly one call, the payload itself, shows that the primary path does not also report a
        // failure.
        assertEquals(listOf<Any>(card), calls)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun secondaryButtonEndsWithoutPayloadAndFinishes() {
        val activity = clickOn(R.id.cots_secondary_button)
        assertEquals(listOf<Any>("finished"), calls)
        assertTrue(activity.isFinishing)
    }
}
