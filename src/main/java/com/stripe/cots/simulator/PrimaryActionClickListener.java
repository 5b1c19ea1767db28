/*
 * Sends each click on the view it is attached to into primaryAction on the activity captured at
 * construction.
 */
package com.stripe.cots.simulator;

import android.view.View;

final class PrimaryActionClickListener implements View.OnClickListener {
    private final SimulatedContactlessPaymentActivity activity;

    public PrimaryActionClickListener(SimulatedContactlessPaymentActivity simulatedContactlessPaymentActivity) {
        this.activity = simulatedContactlessPaymentActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The clicked view is ignored, so every click triggers the same action on the same
        // activity.
        SimulatedContactlessPaymentActivity.primaryAction(this.activity);
    }
}
