/*
 * Names the features FeatureFlags can switch on; AMOUNT_DISPLAY is its only entry.
 */
package com.app.feature

enum class Feature {
    AMOUNT_DISPLAY,
}
