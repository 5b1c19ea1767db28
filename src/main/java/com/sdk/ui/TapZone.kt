/*
 * Builds a tap-zone layout whose container sits in a ConstraintLayout and places it from
 * constructor values. Each subclass supplies a view-binding inflater and maps a shared set of view
 * getters onto its own layout's views. inflate creates and stores the binding, scales the
 * container to a fraction of the parent's width or height, then sets bias and margins. Every
 * getter goes through getBinding, so getters only work between inflate and clearBinding. Left,
 * Right and Center share the connect layout through Anchored, Custom uses the dashboard layout and
 * Fixed the simple layout.
 */
package com.sdk.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding
import com.sdk.databinding.ConnectLayoutBinding
import com.sdk.databinding.DashboardLayoutBinding
import com.sdk.databinding.SimpleLayoutBinding
import com.stripe.cots.R

/**
 * Sealed root of the zone variants; the three constructor values are read only by inflate and
 * applyScaling, and zone is also exposed through getZone.
 */
sealed class TapZone<T : ViewBinding>(
    private val verticalBias: Float,
    private val horizontalBias: Float,
    private val zone: Int
) {

    /**
     * Null before the first inflate and after clearBinding; each inflate call replaces it with a
     * new binding.
     */
    private var binding: T? = null

    abstract fun getContainer(): ConstraintLayout

    abstract fun getScrim(): ConstraintLayout

    abstract fun getPanel(): ConstraintLayout

    abstract fun getSidePanel(): ConstraintLayout

    abstract fun getFooterPanel(): ConstraintLayout

    abstract fun getBackdrop(): ConstraintLayout

    abstract fun getFrame(): View

    abstract fun getTopZone(): View

    abstract fun getTitleView(): TextView

    abstract fun getBadge(): TextView

    abstract fun getHint(): TextView

    abstract fun getCaptionView(): View

    abstract fun getIconView(): View

    abstract fun getFooter(): View

    abstract fun getButtonRow(): LinearLayout

    abstract fun getConfirmButton(): Button

    abstract fun getAction(): ImageView

    /**
     * Passes 0f as horizontal bias to Anchored whatever horizontalBias is given, so inflate always
     * gives it the large left and right margin.
     */
    class Left(
        verticalBias: Float = 0f,
        horizontalBias: Float = 0f,
        zone: Int = 1,
    ) : Anchored(verticalBias, 0f, zone)

    /**
     * Keeps the given horizontal bias, 0.5 by default, which gets no side margin; only 0 or 1
     * exactly get the large one.
     */
    class Custom(
        verticalBias: Float,
        horizontalBias: Float = 0.5f,
        zone: Int = 1,
    ) : TapZone<DashboardLayoutBinding>(verticalBias, horizontalBias, zone) {

        override fun getInflater(): Function3<LayoutInflater, ViewGroup, Boolean, DashboardLayoutBinding> = DashboardLayoutBinding::inflate

        override fun getContainer(): ConstraintLayout = getBinding().content.container
        override fun getScrim(): ConstraintLayout = getBinding().content.scrim
        override fun getPanel(): ConstraintLayout = getBinding().content.panel
        override fun getSidePanel(): ConstraintLayout = getBinding().content.sidePanel
        override fun getFooterPanel(): ConstraintLayout = getBinding().content.footerPanel

        override fun getBackdrop(): ConstraintLayout = getBinding().content.backdrop
        override fun getFrame(): View = getBinding().content.frame
        override fun getTopZone(): View = getBinding().content.topZone

        override fun getTitleView(): TextView = getBinding().content.title
        override fun getBadge(): TextView = getBinding().badge
        override fun getHint(): TextView = getBinding().info.hint
        override fun getCaptionView(): View = getBinding().content.caption
        override fun getIconView(): View = getBinding().content.icon

        override fun getFooter(): View = getBinding().content.footer
        override fun getButtonRow(): LinearLayout = getBinding().content.buttonRow

        override fun getConfirmButton(): Button = getBinding().actions.confirmButton
        override fun getAction(): ImageView = getBinding().info.action
    }

    /**
     * Fixed biases of 0.2 and 0.5 are neither 0 nor 1, so inflate sets all four margins to 0.
     * getTopZone, getCaptionView and getIconView return the same frame view, and getFooterPanel
     * returns the same view as getScrim, so changing one of these changes the others too.
     */
    class Fixed : TapZone<SimpleLayoutBinding>(0.2f, 0.5f, 1) {
        override fun getFrame(): View = getBinding().frame

        override fun getSidePanel(): ConstraintLayout = getBinding().sidePanel

        override fun getButtonRow(): LinearLayout = getBinding().buttonRow

        override fun getBackdrop(): ConstraintLayout = getBinding().backdrop

        override fun getFooter(): View = getBinding().footer

        override fun getTopZone(): View = getBinding().frame

        override fun getFooterPanel(): ConstraintLayout = getBinding().scrim

        override fun getPanel(): ConstraintLayout = getBinding().panel

        override fun getTitleView(): TextView = getBinding().title

        override fun getConfirmButton(): Button = getBinding().actions.confirmButton

        override fun getScrim(): ConstraintLayout = getBinding().scrim

        override fun getAction(): ImageView = getBinding().info.action

        override fun getHint(): TextView = getBinding().info.hint

        override fun getBadge(): TextView = getBinding().badge

        override fun getCaptionView(): View = getBinding().frame

        override fun getIconView(): View = getBinding().frame

        override fun getContainer(): ConstraintLayout = getBinding().container

        override fun getInflater(): Function3<LayoutInflater, ViewGroup, Boolean, SimpleLayoutBinding> = SimpleLayoutBinding::inflate
    }

    /**
     * Getters and inflater are final, so Left, Right and Center share one view mapping and differ
     * only in bias and zone.
     */
    sealed class Anchored(
        verticalBias: Float,
        horizontalBias: Float,
        zone: Int,
    ) : TapZone<ConnectLayoutBinding>(verticalBias, horizontalBias, zone) {

        final override fun getInflater(): Function3<LayoutInflater, ViewGroup, Boolean, ConnectLayoutBinding> = ConnectLayoutBinding::inflate

        final override fun getContainer(): ConstraintLayout = getBinding().content.container
        final override fun getScrim(): ConstraintLayout = getBinding().content.scrim
        final override fun getPanel(): ConstraintLayout = getBinding().content.panel
        final override fun getSidePanel(): ConstraintLayout = getBinding().content.sidePanel
        final override fun getFooterPanel(): ConstraintLayout = getBinding().content.footerPanel
        final override fun getBackdrop(): ConstraintLayout = getBinding().content.backdrop
        final override fun getFrame(): View = getBinding().content.frame
        final override fun getTopZone(): View = getBinding().content.topZone

        final override fun getTitleView(): TextView = getBinding().content.title
        final override fun getBadge(): TextView = getBinding().badge
        final override fun getHint(): TextView = getBinding().info.hint

        final override fun getCaptionView(): View = getBinding().content.caption
        final override fun getIconView(): View = getBinding().content.icon

        final override fun getFooter(): View = getBinding().content.footer
        final override fun getButtonRow(): LinearLayout = getBinding().content.buttonRow

        final override fun getConfirmButton(): Button = getBinding().actions.confirmButton
        final override fun getAction(): ImageView = getBinding().info.action
    }

    /**
     * Returns the new binding with its root not attached to container; adding the root to a parent
     * is left to the caller.
     */
    fun inflate(inflater: LayoutInflater, container: ViewGroup): T {
        // Must run first, because applyScaling and every getter below call getBinding, which
        // throws while binding is null.
        binding = getInflater()(inflater, container, false)
        applyScaling(zone)
        // The same LayoutParams object applyScaling already changed, so the scaling percent and
        // the bias and margins set below end up together.
        val params = getContainer().layoutParams as ConstraintLayout.LayoutParams

        // Exact float compare: Left() gives 0 and Right() gives 1, so both get the large side
        // margin, while Center's 0.5 gets 0.
        val containerMargin = if (horizontalBias == 0f || horizontalBias == 1f) {
            getContainer().context.resources.getDimension(R.dimen.cots_large_margin).toInt()
        } else {
            0
        }

        // Both edge biases use the same small margin, so for example Left() with vertical bias 0
        // gets the small top and bottom margin and the large side margin, while vertical 0.3 gets
        // 0 top and bottom.
        val verticalMargin = if (verticalBias == 0f) {
            getContainer().context.resources.getDimension(R.dimen.cots_tap_zone_small_margin).toInt()
        } else if (verticalBias == 1f) {
            getContainer().context.resources.getDimension(R.dimen.cots_tap_zone_small_margin).toInt()
        } else {
            0
        }

        params.apply {
            this.verticalBias = this@TapZone.verticalBias
            this.horizontalBias = this@TapZone.horizontalBias
            this.leftMargin = containerMargin
            this.rightMargin = containerMargin
            this.topMargin = verticalMargin
            this.bottomMargin = verticalMargin
        }
        // The params were changed in place, so a layout pass is requested on the container and the
        // badge for them to take effect.
        getContainer().requestLayout()
        getBadge().requestLayout()
        return getBinding()
    }

    /**
     * After this, any getter or a second getBinding call throws until inflate runs again;
     * hasBinding tells the two states apart.
     */
    fun clearBinding() {
        binding = null
    }

    /**
     * The non-null assertion throws a NullPointerException when called before inflate or after
     * clearBinding.
     */
    protected fun getBinding(): T {
        return binding!!
    }

    fun hasBinding(): Boolean = binding != null

    /**
     * Returns the constructor value; Fixed and Center always report 1.
     */
    fun getZone() = zone

    /**
     * Passes 1f to Anchored whatever horizontalBias is given, mirroring Left on the other side.
     */
    class Right(
        verticalBias: Float = 0f,
        horizontalBias: Float = 1f,
        zone: Int = 1,
    ) : Anchored(verticalBias, 1f, zone)

    /**
     * Horizontal bias 0.5 and zone 1 are fixed, so it gets no side margins and its container is
     * scaled by width.
     */
    class Center(verticalBias: Float) : Anchored(verticalBias, 0.5f, 1)

    /**
     * The function takes the inflater, the parent and an attach flag, in the order of the
     * generated binding inflate methods; inflate always passes false.
     */
    protected abstract fun getInflater(): Function3<LayoutInflater, ViewGroup, Boolean, T>

    // Zones 0 and 8 scale the container's height, every other zone its width.
    private fun applyScaling(zone: Int) {
        if (zone != 8 && zone != 0) {
            val params = getContainer().layoutParams as ConstraintLayout.LayoutParams
            // Width and height scaling both read the same float dimension resource, so one value
            // sets the fraction for all zones.
            params.matchConstraintPercentWidth = getBinding().root.context.resources.getFloat(R.dimen.cots_tap_zone_scaling)
        } else {
            val params = getContainer().layoutParams as ConstraintLayout.LayoutParams
            params.matchConstraintPercentHeight = getBinding().root.context.resources.getFloat(R.dimen.cots_tap_zone_scaling)
        }
    }
}
