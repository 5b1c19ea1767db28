// Hand-written as view binding would generate it from res/layout/simple_layout.xml.
package com.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import com.sdk.R;

/**
 * Holds the twelve views of simple_layout that bind checks for. Two of them, actions and info, are
 * included sections bound through their own classes; the others are referenced directly.
 */
public final class SimpleLayoutBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    public final TapZoneActionsBinding actions;

    public final ConstraintLayout backdrop;

    public final TextView badge;

    public final LinearLayout buttonRow;

    public final ConstraintLayout container;

    /**
     * footer and frame are typed as plain View, so any widget may stand there.
     */
    public final View footer;

    public final View frame;

    public final TapZoneInfoBinding info;

    public final ConstraintLayout panel;

    public final ConstraintLayout scrim;

    public final ConstraintLayout sidePanel;

    public final TextView title;

    /**
     * Private: only bind calls it, after every lookup has succeeded, so no field is null.
     */
    private SimpleLayoutBinding(ConstraintLayout rootView, TapZoneActionsBinding actions, ConstraintLayout backdrop, TextView badge, LinearLayout buttonRow, ConstraintLayout container, View footer, View frame, TapZoneInfoBinding info, ConstraintLayout panel, ConstraintLayout scrim, ConstraintLayout sidePanel, TextView title) {
        this.rootView = rootView;
        this.actions = actions;
        this.backdrop = backdrop;
        this.badge = badge;
        this.buttonRow = buttonRow;
        this.container = container;
        this.footer = footer;
        this.frame = frame;
        this.info = info;
        this.panel = panel;
        this.scrim = scrim;
        this.sidePanel = sidePanel;
        this.title = title;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static SimpleLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the inflater can build layout params for it. Adding happens
        // below when attachToParent is true, and that step needs a non-null parent.
        View root = inflater.inflate(R.layout.simple_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SimpleLayoutBinding bind(View rootView) {
        // The body is a labelled block so that a missing view breaks out to one error.
        int id;
        // Lookups run in a fixed order from actions to title, and the first missing view ends the
        // block with id still holding its value.
        missingId: {
            id = R.id.actions;
            View actions = rootView.findViewById(id);
            if (actions == null) {
                break missingId;
            }
            // TapZoneActionsBinding.bind checks for confirm_button and throws first if it is
            // absent.
            TapZoneActionsBinding binding_actions = TapZoneActionsBinding.bind(actions);

            id = R.id.backdrop;
            ConstraintLayout backdrop = rootView.findViewById(id);
            if (backdrop == null) {
                break missingId;
            }

            id = R.id.badge;
            TextView badge = rootView.findViewById(id);
            if (badge == null) {
                break missingId;
            }

            // The resource id is button_row, while the field is buttonRow.
            id = R.id.button_row;
            LinearLayout buttonRow = rootView.findViewById(id);
            if (buttonRow == null) {
                break missingId;
            }

            id = R.id.container;
            ConstraintLayout container = rootView.findViewById(id);
            if (container == null) {
                break missingId;
            }

            id = R.id.footer;
            View footer = rootView.findViewById(id);
            if (footer == null) {
                break missingId;
            }

            id = R.id.frame;
            View frame = rootView.findViewById(id);
            if (frame == null) {
                break missingId;
            }

            id = R.id.info;
            View info = rootView.findViewById(id);
            if (info == null) {
                break missingId;
            }
            TapZoneInfoBinding binding_info = TapZoneInfoBinding.bind(info);

            id = R.id.panel;
            ConstraintLayout panel = rootView.findViewById(id);
            if (panel == null) {
                break missingId;
            }

            // Example: if scrim were missing, actions and info would already be bound at this
            // point. Their bindings would be dropped, and the error would name scrim.
            id = R.id.scrim;
            ConstraintLayout scrim = rootView.findViewById(id);
            if (scrim == null) {
                break missingId;
            }

            id = R.id.side_panel;
            ConstraintLayout sidePanel = rootView.findViewById(id);
            if (sidePanel == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = rootView.findViewById(id);
            if (title == null) {
                break missingId;
            }

            // rootView is cast to ConstraintLayout, so a layout with another root type fails here
            // with ClassCastException.
            return new SimpleLayoutBinding((ConstraintLayout) rootView, binding_actions, backdrop, badge, buttonRow, container, footer, frame, binding_info, panel, scrim, sidePanel, title);
        }
        // getResourceName turns the id into its package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
