package com.stripe.core.connectivity

/**
 * How a Wi-Fi configuration gets its IP settings.
 */
enum class WifiAdvancedConfig {
    DHCP,
    STATIC,
    UNASSIGNED
}
