/*
 * Inflates each TapZone variant and checks the ConstraintLayout parameters it sets on its
 * container. These are the biases, the margins, and which percent dimension carries the tap zone
 * scaling.
 */
package com.sdk.ui

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.stripe.cots.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TapZoneTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Expected margins come from the dimension resources, truncated to whole pixels because the
     * layout parameters hold ints.
     */
    private val large = context.resources.getDimension(R.dimen.cots_large_margin).toInt()
    private val small = context.resources.getDimension(R.dimen.cots_tap_zone_small_margin).toInt()

    // Expected: vertical bias, horizontal bias, side margin, top/bottom margin, scales height.
    private fun check(zone: TapZone<*>, v: Float, h: Float, side: Int, edge: Int, height: Boolean) {
        zone.inflate(LayoutInflater.from(context), FrameLayout(context))
        val p = zone.getContainer().layoutParams as ConstraintLayout.LayoutParams
        // Left and right margins must both equal side, and top and bottom must both equal edge.
        assertEquals(listOf(v, h, side, side, edge, edge), listOf(p.verticalBias, p.horizontalBias, p.leftMargin, p.rightMargin, p.topMargin, p.bottomMargin))
        // The layout starts both at 1; only the zone's dimension takes the scaling.
        val scaling = context.resources.getFloat(R.dimen.cots_tap_zone_scaling)
        assertEquals(if (height) listOf(1f, scaling) else listOf(scaling, 1f), listOf(p.matchConstraintPercentWidth, p.matchConstraintPercentHeight))
    }

    @Test
    fun inflateSetsBiasesMarginsAndScaling() {
        // Left and Right take the large side and small edge margins, while Center, Custom and
        // Fixed take none. Right and Custom, built here with a zone, scale height; the others
        // scale width. Fixed uses biases 0.2 and 0.5.
        check(TapZone.Left(), 0f, 0f, large, small, false)
        check(TapZone.Right(verticalBias = 1f, zone = 8), 1f, 1f, large, small, true)
        check(TapZone.Center(0.5f), 0.5f, 0.5f, 0, 0, false)
        check(TapZone.Custom(0.3f, zone = 0), 0.3f, 0.5f, 0, 0, true)
        check(TapZone.Fixed(), 0.2f, 0.5f, 0, 0, false)
    }
}
