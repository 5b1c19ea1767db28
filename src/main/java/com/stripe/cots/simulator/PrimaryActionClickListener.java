package com.stripe.cots.simulator;

import android.view.View;

final class PrimaryActionClickListener implements View.OnClickListener {
    private final SimulatedContactlessPaymentActivity javaClassName;

    public PrimaryActionClickListener(SimulatedContactlessPaymentActivity simulatedContactlessPaymentActivity) {
        // The activity is kept so that every click can be routed back to it.
        this.javaClassName = simulatedContactlessPaymentActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Every click goes to the activity's primary action, whichever View was clicked.
        SimulatedContactlessPaymentActivity.access$7500(this.javaClassName);
    }
}
