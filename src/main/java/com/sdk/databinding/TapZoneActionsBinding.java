// Hand-written as view binding would generate it from res/layout/tap_zone_actions.xml.
package com.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.viewbinding.ViewBinding;
import com.sdk.R;

/**
 * Binds tap_zone_actions, a LinearLayout root that holds confirm_button. ConnectLayoutBinding,
 * DashboardLayoutBinding and SimpleLayoutBinding each call bind on their included actions view.
 */
public final class TapZoneActionsBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final Button confirmButton;

    private TapZoneActionsBinding(LinearLayout rootView, Button confirmButton) {
        this.rootView = rootView;
        this.confirmButton = confirmButton;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static TapZoneActionsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing parent without attaching lets it supply layout params; attaching happens in the
        // next step when it is asked for.
        View root = inflater.inflate(R.layout.tap_zone_actions, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static TapZoneActionsBinding bind(View rootView) {
        // The body is a labelled block so that a missing view breaks out to one error.
        int id;
        missingId: {
            // confirm_button is the only view checked, so when it is missing the error names it.
            id = R.id.confirm_button;
            Button confirmButton = rootView.findViewById(id);
            if (confirmButton == null) {
                break missingId;
            }

            // The root must be a LinearLayout, or this cast fails.
            return new TapZoneActionsBinding((LinearLayout) rootView, confirmButton);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
