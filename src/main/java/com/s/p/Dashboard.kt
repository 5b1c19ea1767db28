/*
 * Holds a payment screen's display state and publishes payment events through a shared flow that
 * replays the latest event to new collectors. showPrice formats an amount, sets visibility from a
 * feature flag and emits Waiting. startPayment gets a Parcelable by reflection and passes it to
 * ConnectionHandler in a coroutine kept in job. The ResultCallback methods react to a failure with
 * Failed, or to a payload with Connected followed by a delayed readiness check.
 */
package com.s.p

import android.os.Parcelable
import android.view.View
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.stripe.cots.callback.ResultCallback
import com.app.event.PaymentEvent
import com.app.feature.Feature
import com.app.loader.ClassResolver
import com.app.service.ConnectionHandler
import com.app.service.FeatureFlags
import com.stripe.jvmcore.currency.Amount
import com.stripe.jvmcore.currency.CurrencyFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class Dashboard : ViewModel(), ResultCallback {
    /**
     * Latest launched coroutine; startPayment and onConnectionFailed cancel it before acting.
     */
    private var job: Job? = null

    var value: String? = null
        private set

    var viewState: ViewState? = null
        private set

    /**
     * replay = 1 keeps the latest event, so a collector that subscribes later still receives the
     * current one.
     */
    private val paymentEvents = MutableSharedFlow<PaymentEvent>(replay = 1)
    val events: SharedFlow<PaymentEvent> = paymentEvents
    private val formatter = CurrencyFormatter()

    fun showPrice(amount: Amount) {
        value = formatter.format(amount)
        viewState = ViewState(visibility(FeatureFlags.isEnabled(Feature.AMOUNT_DISPLAY)))
        emitEvent(PaymentEvent.Waiting)
    }

    /**
     * Returns the Job so startPayment can store and later cancel it; it also ends when
     * viewModelScope is cleared.
     */
    fun checkSessionTimer(parcelable: Parcelable): Job = viewModelScope.launch {
        ConnectionHandler.handle(parcelable)
    }

    fun startPayment() {
        job?.cancel()
        // The connection source is looked up reflectively through a static field of a resolved class.
        val source = (ClassResolver.resolve('\uD1AC', 22, 7294) as Class<*>).getField("Dashboard").get(null)
        val connection = try {
            (ClassResolver.resolve('\u0000', 35, 7316) as Class<*>).getMethod("").invoke(source) as Parcelable
        } catch (e: Throwable) {
            // Reflective invoke wraps the real failure, so its cause is rethrown; if there is no
            // cause, e itself is rethrown.
            throw e.cause ?: e
        }
        job = checkSessionTimer(connection)
    }

    override fun onConnectionFailed() {
        job?.cancel()
        emitEvent(PaymentEvent.Failed)
    }

    override fun onPayloadReceived(parcelable: Parcelable) {
        emitEvent(PaymentEvent.Connected(parcelable))
        job = viewModelScope.launch {
            // Waits 1250 ms after Connected before checking readiness; cancelling job during the
            // wait skips the check.
            delay(1250L)
            val ready = try {
                (ClassResolver.resolve('\uD1AC', 22, 7294) as Class<*>).getMethod("Stripe").invoke(parcelable) as Boolean
            } catch (e: Throwable) {
                // Thrown inside the coroutine, so it reaches viewModelScope rather than the
                // callback's caller.
                throw e.cause ?: e
            }
            if (ready) {
                ConnectionHandler.handle(parcelable)
            } else {
                paymentEvents.emit(PaymentEvent.Waiting)
            }
        }
    }

    /**
     * Launching lets callers that cannot suspend emit, since emit may suspend while subscribers
     * are slow.
     */
    private fun emitEvent(event: PaymentEvent): Job = viewModelScope.launch {
        paymentEvents.emit(event)
    }

    companion object {
        @JvmStatic
        suspend fun awaitConnection(): Parcelable = ConnectionHandler.awaitConnection()

        // Maps the feature state to a view visibility.
        private fun visibility(enabled: Boolean): Int = if (enabled) View.VISIBLE else View.GONE
    }
}
