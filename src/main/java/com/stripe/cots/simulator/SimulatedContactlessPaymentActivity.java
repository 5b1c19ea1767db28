package com.stripe.cots.simulator;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import com.stripe.cots.R;
import com.stripe.cots.callback.ResultCallback;

/**
 * Stands in for a card reader: the primary button presents the simulated card, whose payload the
 * host puts in the starting Intent, and the secondary button ends the attempt without one.
 */
public class SimulatedContactlessPaymentActivity extends Activity {
    public static final String EXTRA_PAYLOAD = "payload";

    private static ResultCallback resultCallback;

    /** The host sets the callback before it starts the screen. */
    public static void setResultCallback(ResultCallback callback) {
        resultCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cots_simulated_contactless_payment);
        findViewById(R.id.cots_primary_button).setOnClickListener(new PrimaryActionClickListener(this));
        findViewById(R.id.cots_secondary_button).setOnClickListener(new SecondaryActionClickListener(this));
    }

    static void primaryAction(SimulatedContactlessPaymentActivity activity) {
        Parcelable payload = activity.getIntent().getParcelableExtra(EXTRA_PAYLOAD);
        resultCallback.onPayloadReceived(payload);
        activity.finish();
    }

    static void secondaryAction(SimulatedContactlessPaymentActivity activity) {
        resultCallback.onConnectionFailed();
        activity.finish();
    }
}
