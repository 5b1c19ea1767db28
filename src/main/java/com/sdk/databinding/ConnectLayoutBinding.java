// Hand-written as view binding would generate it from res/layout/connect_layout.xml.
package com.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import com.sdk.R;

/**
 * Holds the views of connect_layout: a ConstraintLayout root, a badge TextView, and three included
 * sections that are bound through their own binding classes.
 */
public final class ConnectLayoutBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    public final TapZoneActionsBinding actions;

    public final TextView badge;

    public final TapZoneContentBinding content;

    public final TapZoneInfoBinding info;

    /**
     * Private, so bind is the only way to build one, and every field is non-null.
     */
    private ConnectLayoutBinding(ConstraintLayout rootView, TapZoneActionsBinding actions, TextView badge, TapZoneContentBinding content, TapZoneInfoBinding info) {
        this.rootView = rootView;
        this.actions = actions;
        this.badge = badge;
        this.content = content;
        this.info = info;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ConnectLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with the parent but without attaching lets the parent supply layout params.
        // parent may be null only when attachToParent is false.
        View root = inflater.inflate(R.layout.connect_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ConnectLayoutBinding bind(View rootView) {
        // The body is a labelled block so that a missing view breaks out to one error.
        int id;
        // id is set before each lookup so that, after a break, it names the view that was missing;
        // for example, a missing badge gives a message ending in badge's resource name.
        missingId: {
            id = R.id.actions;
            View actions = rootView.findViewById(id);
            if (actions == null) {
                break missingId;
            }
            // A nested bind throws its own missing-view error before the later ids here are
            // checked.
            TapZoneActionsBinding binding_actions = TapZoneActionsBinding.bind(actions);

            id = R.id.badge;
            TextView badge = rootView.findViewById(id);
            if (badge == null) {
                break missingId;
            }

            id = R.id.content;
            View content = rootView.findViewById(id);
            if (content == null) {
                break missingId;
            }
            TapZoneContentBinding binding_content = TapZoneContentBinding.bind(content);

            id = R.id.info;
            View info = rootView.findViewById(id);
            if (info == null) {
                break missingId;
            }
            TapZoneInfoBinding binding_info = TapZoneInfoBinding.bind(info);

            // The cast requires the root of connect_layout to be a ConstraintLayout.
            return new ConnectLayoutBinding((ConstraintLayout) rootView, binding_actions, badge, binding_content, binding_info);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
