package com.stripe.cots.callback;

import android.os.Parcelable;

/**
 * Callers get each Parcelable payload through onPayloadReceived and completion through onFinished.
 */
public interface ResultCallback {
    void onFinished();

    /**
     * The payload is a Parcelable, so it can be carried in a Bundle or Intent.
     */
    void onPayloadReceived(Parcelable parcelable);
}
