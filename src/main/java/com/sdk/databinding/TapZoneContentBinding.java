// Hand-written as view binding would generate it from res/layout/tap_zone_content.xml.
package com.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import com.sdk.R;

/**
 * Binds tap_zone_content: a ConstraintLayout root and thirteen required child views.
 * ConnectLayoutBinding and DashboardLayoutBinding call bind on their included content view. That
 * view must therefore have this root type and all these children, or their own bind fails with
 * this class's error.
 */
public final class TapZoneContentBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot, typed as ConstraintLayout.
     */
    private final ConstraintLayout rootView;

    public final ConstraintLayout backdrop;

    public final LinearLayout buttonRow;

    public final TextView caption;

    public final ConstraintLayout container;

    /**
     * footer, frame and topZone are plain View fields, so any widget class satisfies them.
     */
    public final View footer;

    public final ConstraintLayout footerPanel;

    public final View frame;

    public final ImageView icon;

    public final ConstraintLayout panel;

    public final ConstraintLayout scrim;

    public final ConstraintLayout sidePanel;

    public final TextView title;

    public final View topZone;

    /**
     * Private; bind passes it only non-null views, so callers need no null checks on these fields.
     */
    private TapZoneContentBinding(ConstraintLayout rootView, ConstraintLayout backdrop, LinearLayout buttonRow, TextView caption, ConstraintLayout container, View footer, ConstraintLayout footerPanel, View frame, ImageView icon, ConstraintLayout panel, ConstraintLayout scrim, ConstraintLayout sidePanel, TextView title, View topZone) {
        this.rootView = rootView;
        this.backdrop = backdrop;
        this.buttonRow = buttonRow;
        this.caption = caption;
        this.container = container;
        this.footer = footer;
        this.footerPanel = footerPanel;
        this.frame = frame;
        this.icon = icon;
        this.panel = panel;
        this.scrim = scrim;
        this.sidePanel = sidePanel;
        this.title = title;
        this.topZone = topZone;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static TapZoneContentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflation uses parent only for layout params. Attaching to it is done next and needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.tap_zone_content, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static TapZoneContentBinding bind(View rootView) {
        // The body is a labelled block so that a missing view breaks out to one error.
        int id;
        // Lookups run alphabetically by id, from backdrop to top_zone, and id is updated before
        // each one so the break leaves the missing view's id.
        missingId: {
            id = R.id.backdrop;
            ConstraintLayout backdrop = rootView.findViewById(id);
            if (backdrop == null) {
                break missingId;
            }

            id = R.id.button_row;
            LinearLayout buttonRow = rootView.findViewById(id);
            if (buttonRow == null) {
                break missingId;
            }

            id = R.id.caption;
            TextView caption = rootView.findViewById(id);
            if (caption == null) {
                break missingId;
            }

            id = R.id.container;
            ConstraintLayout container = rootView.findViewById(id);
            if (container == null) {
                break missingId;
            }

            // footer and footer_panel are separate ids, and both must be present.
            id = R.id.footer;
            View footer = rootView.findViewById(id);
            if (footer == null) {
                break missingId;
            }

            id = R.id.footer_panel;
            ConstraintLayout footerPanel = rootView.findViewById(id);
            if (footerPanel == null) {
                break missingId;
            }

            id = R.id.frame;
            View frame = rootView.findViewById(id);
            if (frame == null) {
                break missingId;
            }

            // icon must be an ImageView; a view of another class under this id fails the
            // assignment with ClassCastException.
            id = R.id.icon;
            ImageView icon = rootView.findViewById(id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.panel;
            ConstraintLayout panel = rootView.findViewById(id);
            if (panel == null) {
                break missingId;
            }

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

            // Example: a layout that lacks only top_zone passes twelve checks and then breaks with
            // id equal to R.id.top_zone, so the message names top_zone.
            id = R.id.top_zone;
            View topZone = rootView.findViewById(id);
            if (topZone == null) {
                break missingId;
            }

            // The cast needs the root of tap_zone_content to be a ConstraintLayout.
            return new TapZoneContentBinding((ConstraintLayout) rootView, backdrop, buttonRow, caption, container, footer, footerPanel, frame, icon, panel, scrim, sidePanel, title, topZone);
        }
        // The resource name, in package:type/entry form, is added to the message so the missing
        // view can be identified.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
