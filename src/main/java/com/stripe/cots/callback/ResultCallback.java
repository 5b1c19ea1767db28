package com.stripe.cots.callback;

import android.os.Parcelable;

/**
 * Callers get each Parcelable payload through onPayloadReceived and a failed connection through
 * onConnectionFailed.
 */
public interface ResultCallback {
    void onConnectionFailed();

    /**
     * The payload is a Parcelable, so it can be carried in a Bundle or Intent.
     */
    void onPayloadReceived(Parcelable parcelable);
}
