/*
 * Subscribes to the repository's Wi-Fi and Ethernet connection-status and link-property flows,
 * turns each emission into a connectivity Event proto, attaches a Wi-Fi or Ethernet Context, and
 * records the result as a trace. For Wi-Fi status, the new value is compared with the last one
 * seen to choose between a full connected/lost event and a lighter connectivity-changed event.
 * Nothing is logged automatically until init has been called. Wi-Fi connection attempts are logged
 * separately, on demand, with their outcome. The extension functions at the bottom convert the
 * domain models into the proto shapes used by these events.
 */
package com.stripe.core.connectivity

import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import com.stripe.jvmcore.loggingmodels.TraceLogger
import com.stripe.proto.model.observability.schema.connectivity.Context
import com.stripe.proto.model.observability.schema.connectivity.EthernetConnection as EthernetConnectionProto
import com.stripe.proto.model.observability.schema.connectivity.EthernetContext
import com.stripe.proto.model.observability.schema.connectivity.Event
import com.stripe.proto.model.observability.schema.connectivity.NetworkConnected
import com.stripe.proto.model.observability.schema.connectivity.NetworkLost
import com.stripe.proto.model.observability.schema.connectivity.NetworkPropertiesChanged
import com.stripe.proto.model.observability.schema.connectivity.NetworkProperties
import com.stripe.proto.model.observability.schema.connectivity.Payload
import com.stripe.proto.model.observability.schema.connectivity.WifiConnected
import com.stripe.proto.model.observability.schema.connectivity.WifiConnection as WifiConnectionProto
import com.stripe.proto.model.observability.schema.connectivity.WifiConnectionAttempt
import com.stripe.proto.model.observability.schema.connectivity.WifiConnectivityChanged
import com.stripe.proto.model.observability.schema.connectivity.WifiContext
import com.stripe.proto.model.observability.schema.connectivity.WifiDisconnected
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class ConnectivityLogger(
    private val connectivityRepository: ConnectivityRepository,
    private val wifiConnectConfigurationStore: WifiConfigurationStore,
    private val traceLogger: TraceLogger,
    dispatcher: CoroutineDispatcher
) {
    /**
     * All four collectors started by init run in this scope.
     */
    private val scope = CoroutineScope(dispatcher)

    /**
     * This is null until the first Wi-Fi emission. Only a Connected value supplies an SSID for the
     * same-network comparison.
     */
    private var lastKnownWifiEvent: WifiConnection? = null

    /**
     * Each call launches four new collectors, so calling this twice would log every event twice.
     */
    fun init() {
        connectivityRepository.wifiConnectionFlow
            .onEach(::onWifiConnectionStatusChanged)
            .launchIn(scope)
        connectivityRepository.getNetworkLinkPropertiesFlow(ConnectivityType.WIFI)
            .onEach(::onWifiNetworkLinkPropertiesChanged)
            .launchIn(scope)
        connectivityRepository.ethernetConnectionFlow
            .onEach(::onEthernetConnectionStatusChanged)
            .launchIn(scope)
        connectivityRepository.getNetworkLinkPropertiesFlow(ConnectivityType.ETHERNET)
            .onEach(::onEthernetNetworkLinkPropertiesChanged)
            .launchIn(scope)
    }

    private fun onWifiConnectionStatusChanged(wifiConnection: WifiConnection) {
        val lastKnownSSID = (lastKnownWifiEvent as? WifiConnection.Connected)?.ssid?.value
        val newSSID = (wifiConnection as? WifiConnection.Connected)?.ssid?.value
        // Examples: last Connected "A" and new Connected "A" gives a properties-changed event.
        // Last Connected "A" and new Disconnected gives a null new SSID, so a full NetworkLost
        // event. After a Disconnected, the last SSID is null, so the next Connected is always
        // logged in full.
        if (lastKnownSSID != null && lastKnownSSID == newSSID) {
            // We got a WifiConnection update from the same network, simply emit a wifi connectivity
            // update message.
            logWifiConnectionPropertiesChangedEvent(wifiConnection)
        } else {
            // We changed wifi networks so emit a complete connected message.
            logWifiConnectionEvent(wifiConnection)
        }
        // This is updated after logging, including for Unknown. An Unknown between two connections
        // to the same SSID therefore makes the second one a full NetworkConnected event.
        lastKnownWifiEvent = wifiConnection
    }

    private fun logWifiConnectionPropertiesChangedEvent(wifiConnection: WifiConnection) {
        // This path is reached only when both SSIDs are equal and non-null, so the value is always
        // Connected and toProto never hits its Unknown error. The change payload goes in the
        // Event's fourth position.
        logEvent(
            Event(null, null, null, WifiConnectivityChanged(wifiConnection.toProto(wifiConnectConfigurationStore))),
            ConnectivityType.WIFI
        )
    }

    private fun logWifiConnectionEvent(wifiConnection: WifiConnection) {
        // An Unknown status returns from the whole function, so no event and no trace are
        // produced.
        logEvent(
            when (wifiConnection) {
                is WifiConnection.Connected -> Event(
                    NetworkConnected(wifiConnection.toProto(wifiConnectConfigurationStore))
                )
                is WifiConnection.Disconnected -> Event(null, null, NetworkLost())
                is WifiConnection.Unknown -> return
            },
            ConnectivityType.WIFI
        )
    }

    private fun onWifiNetworkLinkPropertiesChanged(linkProperties: NetworkLinkProperties?) {
        onNetworkLinkPropertiesChanged(linkProperties, ConnectivityType.WIFI)
    }

    private fun onEthernetNetworkLinkPropertiesChanged(linkProperties: NetworkLinkProperties?) {
        onNetworkLinkPropertiesChanged(linkProperties, ConnectivityType.ETHERNET)
    }

    private fun onNetworkLinkPropertiesChanged(
        linkProperties: NetworkLinkProperties?,
        connectivityType: ConnectivityType
    ) {
        // Null link properties are dropped without logging.
        if (linkProperties == null) {
            return
        }
        logEvent(
            Event(null, NetworkPropertiesChanged(linkProperties.toProto())),
            connectivityType
        )
    }

    /**
     * Unlike Wi-Fi, Ethernet keeps no previous state, so every Connected emission logs a full
     * NetworkConnected event with an empty Ethernet connection.
     */
    private fun onEthernetConnectionStatusChanged(ethernetConnection: EthernetConnection) {
        logEvent(
            when (ethernetConnection) {
                is EthernetConnection.Connected ->
                    Event(NetworkConnected(null, EthernetConnectionProto()))
                is EthernetConnection.Disconnected -> Event(null, null, NetworkLost())
                is EthernetConnection.Unknown -> return
            },
            ConnectivityType.ETHERNET
        )
    }

    private fun logEvent(
        event: Event,
        connectivityType: ConnectivityType
    ) {
        val context: Context
        when (connectivityType) {
            ConnectivityType.WIFI -> {
                // The MAC addresses and configuration are read from the repository when the event
                // is logged, not when the flow emitted.
                context = makeWifiContext(
                    wifiMacAddress = connectivityRepository.wifiMacAddress,
                    routerMacAddress = connectivityRepository.routerMacAddress,
                    wifiConfiguration = connectivityRepository.connectedWifiConfiguration
                )
            }
            ConnectivityType.ETHERNET -> {
                context = makeEthernetContext()
            }
        }
        // The trace is started and ended at once with success, so each event becomes a zero-length
        // trace that carries the payload.
        traceLogger.endTraceWithSuccess(
            traceLogger.startTrace(SERVICE, EVENT_METHOD, Payload(event, context)),
            null,
            null
        )
    }

    /**
     * Logs the outcome of a Wi-Fi connection attempt.
     */
    fun logWifiConnectionEventAttempt(
        scanResult: ScanResult,
        result: WifiAuthenticationResult
    ) {
        // None means there is no outcome to report, so no trace is started.
        if (result == WifiAuthenticationResult.None) {
            return
        }
        // The Event has the attempt in its fifth position and takes the SSID, BSSID and
        // capabilities straight from the scan result. No context is attached.
        val trace = traceLogger.startTrace(
            SERVICE,
            WIFI_CONNECTION_EVENT_METHOD,
            Payload(
                Event(
                    null,
                    null,
                    null,
                    null,
                    WifiConnectionAttempt(
                        scanResult.SSID,
                        scanResult.BSSID,
                        scanResult.capabilities
                    )
                )
            )
        )
        if (result == WifiAuthenticationResult.Success) {
            traceLogger.endTraceWithSuccess(trace, null, null)
        } else {
            // Every result other than Success and None ends the trace as an error whose message
            // includes the result's string form.
            traceLogger.endTraceWithErrorMessage(trace, "Failed to connect: $result")
        }
    }

    companion object {
        private const val SERVICE = "connectivity"
        private const val WIFI_CONNECTION_EVENT_METHOD = "connection_attempt"
        private const val EVENT_METHOD = "event"

        /**
         * Each supported-algorithm list falls back to empty when there is no connected
         * configuration. The two MAC addresses are passed through unchanged.
         */
        internal fun makeWifiContext(
            wifiMacAddress: String,
            routerMacAddress: String,
            wifiConfiguration: WifiConfiguration?
        ) = Context(
            wifi = WifiContext(
                mac_address = wifiMacAddress,
                router_mac_address = routerMacAddress,
                supported_key_setup_algorithms =
                wifiConfiguration?.let { WifiConfigurationUtilities.getSupportedKeys(it) }
                    ?: emptyList(),
                supported_protocols =
                wifiConfiguration?.let { WifiConfigurationUtilities.getSupportedProtocols(it) }
                    ?: emptyList(),
                supported_auth_algorithms =
                wifiConfiguration?.let { WifiConfigurationUtilities.getAuthAlgorithms(it) }
                    ?: emptyList(),
                supported_pairwise_ciphers =
                wifiConfiguration?.let { WifiConfigurationUtilities.getPairwiseCiphers(it) }
                    ?: emptyList(),
                supported_group_ciphers =
                wifiConfiguration?.let { WifiConfigurationUtilities.getGroupCiphers(it) }
                    ?: emptyList()
            )
        )

        internal fun makeEthernetContext() = Context(
            ethernet = EthernetContext()
        )
    }
}

fun WifiConnection.toProto(
    wifiConnectConfigurationStore: WifiConfigurationStore
): WifiConnectionProto = when (this) {
    // A Disconnected status fills the second position and leaves the connected details null.
    WifiConnection.Disconnected -> WifiConnectionProto(null, WifiDisconnected())
    is WifiConnection.Connected -> WifiConnectionProto(
        WifiConnected(
            ssid.value,
            signalLevel,
            numSignalLevels,
            frequency,
            if (wifiSecurity != WifiSecurity.UNSUPPORTED) wifiSecurity.name else "",
            wifiConnectConfigurationStore.getIPAddress(ssid)?.hostAddress ?: "",
            wifiConnectConfigurationStore.getSubnetMask(ssid)?.hostAddress ?: "",
            wifiConnectConfigurationStore.getGateway(ssid)?.hostAddress ?: "",
            wifiConnectConfigurationStore.getDnsServers(ssid).joinToString(",") { it.hostAddress }
        )
    )
    // Unknown connections are never logged, so they should not reach this point.
    is WifiConnection.Unknown -> error("Should be filtered out.")
}

/**
 * The IP address is already a string and is used as is. Null values, including a null host address
 * for any DNS server, become empty strings.
 */
fun NetworkLinkProperties.toProto() = NetworkProperties(
    ipAddress ?: "",
    dnsServers.map { it.hostAddress ?: "" },
    subnetMask?.hostAddress ?: "",
    gateway?.hostAddress ?: ""
)
