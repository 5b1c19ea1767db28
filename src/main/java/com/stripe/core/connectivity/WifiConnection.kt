/*
 * Wi-Fi state emitted by ConnectivityRepository; only Connected carries data: SSID, signal level
 * and level count, frequency and security.
 */
package com.stripe.core.connectivity

sealed class WifiConnection {
    data class Connected(
        val ssid: WifiSSID,
        val signalLevel: Int,
        val numSignalLevels: Int,
        val frequency: Int,
        val wifiSecurity: WifiSecurity
    ) : WifiConnection()

    object Disconnected : WifiConnection()

    /**
     * The state could not be read.
     */
    object Unknown : WifiConnection()
}
