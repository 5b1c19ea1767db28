package com.app.event

import android.os.Parcelable

/** What the payment screen shows: waiting for a card, a failed attempt, or a card's payload. */
sealed class PaymentEvent {
    object Waiting : PaymentEvent()

    object Failed : PaymentEvent()

    data class Connected(val payload: Parcelable) : PaymentEvent()
}
