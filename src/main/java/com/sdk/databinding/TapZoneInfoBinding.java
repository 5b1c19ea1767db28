// Hand-written as view binding would generate it from res/layout/tap_zone_info.xml.
package com.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import com.sdk.R;

public final class TapZoneInfoBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final ImageView action;

    public final TextView hint;

    private TapZoneInfoBinding(LinearLayout rootView, ImageView action, TextView hint) {
        this.rootView = rootView;
        this.action = action;
        this.hint = hint;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static TapZoneInfoBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching and adds the root by hand afterwards, so bind always receives
        // the layout's own root and never the parent; passing attachToParent true needs a non-null
        // parent.
        View root = inflater.inflate(R.layout.tap_zone_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static TapZoneInfoBinding bind(View rootView) {
        // The body is a labelled block so that a missing view breaks out to one error.
        int id;
        missingId: {
            // The id is set before each lookup so that, after a break, it still names the view
            // that was missing, e.g. R.id.hint when only the hint is absent.
            id = R.id.action;
            ImageView action = rootView.findViewById(id);
            if (action == null) {
                break missingId;
            }

            id = R.id.hint;
            TextView hint = rootView.findViewById(id);
            if (hint == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a LinearLayout; any other root throws
            // ClassCastException here.
            return new TapZoneInfoBinding((LinearLayout) rootView, action, hint);
        }
        // The missing id is turned into its resource name for the error message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
