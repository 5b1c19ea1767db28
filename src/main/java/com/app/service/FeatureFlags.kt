/*
 * Keeps the switched-on features in a concurrent key set, so any thread may read or change them
 * without locking.
 */
package com.app.service

import com.app.feature.Feature
import java.util.concurrent.ConcurrentHashMap

/** Features are off until switched on. */
object FeatureFlags {
    private val enabled = ConcurrentHashMap.newKeySet<Feature>()

    fun isEnabled(feature: Feature): Boolean = feature in enabled

    fun setEnabled(feature: Feature, on: Boolean) {
        if (on) enabled.add(feature) else enabled.remove(feature)
    }
}
