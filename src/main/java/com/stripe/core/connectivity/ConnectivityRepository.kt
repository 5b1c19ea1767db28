package com.stripe.core.connectivity

import android.net.wifi.WifiConfiguration
import kotlinx.coroutines.flow.Flow

/**
 * The device's network state. Supplied by the SDK's caller.
 */
interface ConnectivityRepository {
    val wifiConnectionFlow: Flow<WifiConnection>

    val ethernetConnectionFlow: Flow<EthernetConnection>

    /**
     * Emits null while the network of [connectivityType] has no link properties.
     */
    fun getNetworkLinkPropertiesFlow(connectivityType: ConnectivityType): Flow<NetworkLinkProperties?>

    val wifiMacAddress: String

    val routerMacAddress: String

    /**
     * The configuration of the Wi-Fi network currently connected, or null when there is none.
     */
    val connectedWifiConfiguration: WifiConfiguration?
}
