package com.stripe.core.connectivity

/**
 * A network's SSID as Android spells it in WifiConfiguration.SSID; it is the key a configuration is
 * stored under.
 */
data class WifiSSID(val value: String)
