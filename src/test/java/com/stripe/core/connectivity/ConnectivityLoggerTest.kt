/*
 * Checks that ConnectivityLogger turns repository events into traces whose requests are Payloads.
 * The test emits into the fake repository's shared flows, and the logger, started by init() on an
 * unconfined test dispatcher, collects them at once. The fake trace logger records each payload
 * and trace ending in order. Because collection is eager, each tryEmit is handled before the next
 * statement, so a repository field changed between emissions shows only in later traces.
 */
package com.stripe.core.connectivity

import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import com.squareup.wire.Message
import com.stripe.jvmcore.loggingmodels.Trace
import com.stripe.jvmcore.loggingmodels.TraceLogger
import com.stripe.proto.model.observability.schema.connectivity.Payload
import java.net.InetAddress
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ConnectivityLoggerTest {
    private class FakeRepository : ConnectivityRepository {
        /**
         * The extra buffer lets tryEmit return without suspending; the unconfined collector has
         * already taken each value before the next one is emitted.
         */
        override val wifiConnectionFlow = MutableSharedFlow<WifiConnection>(extraBufferCapacity = 8)
        override val ethernetConnectionFlow = MutableSharedFlow<EthernetConnection>(extraBufferCapacity = 8)
        /**
         * There is one flow per ConnectivityType, so the logger collects the same flow the test
         * emits into; getValue cannot miss because every enum value has an entry.
         */
        val linkFlows = ConnectivityType.values().associateWith { MutableSharedFlow<NetworkLinkProperties?>(extraBufferCapacity = 8) }
        override fun getNetworkLinkPropertiesFlow(connectivityType: ConnectivityType) = linkFlows.getValue(connectivityType)
        /**
         * It is mutable so a test can change the address between events and see which value a
         * trace picked up.
         */
        override var wifiMacAddress = "mac-1"
        override val routerMacAddress = "router"
        override var connectedWifiConfiguration: WifiConfiguration? = null
    }

    /** Records "start method payload" and how each trace ended. */
    private class FakeTraceLogger : TraceLogger {
        val payloads = mutableListOf<Payload>()
        val ends = mutableListOf<String>()
        override fun startTrace(service: String, method: String, request: Message<*, *>, context: Trace.Context?): Trace {
            // The cast assumes every request the logger traces is a Payload; anything else fails
            // the test with ClassCastException.
            payloads.add(request as Payload)
            return Trace(service, method, context)
        }
        override fun endTraceWithSuccess(trace: Trace, response: Message<*, *>?, tags: Map<String, String>?) { ends.add("${trace.method}:ok") }
        override fun endTraceWithErrorMessage(trace: Trace, errorMessage: String, errorCode: String?) { ends.add("${trace.method}:$errorMessage") }
    }

    /**
     * These are declared before logger because its initializer passes both in, and property
     * initializers run top to bottom.
     */
    private val repository = FakeRepository()
    private val traceLogger = FakeTraceLogger()
    /**
     * init() runs at construction, so the flows are already being collected when a test first
     * emits.
     */
    private val logger = ConnectivityLogger(repository, WifiConfigurationStore(MapDataStore()), traceLogger, UnconfinedTestDispatcher())
        .also { it.init() }

    private fun connected(ssid: String, level: Int) = WifiConnection.Connected(WifiSSID(ssid), level, 5, 2412, WifiSecurity.PSK)

    @Test
    fun wifiEventsBecomeTracesWithTheContextOfTheMoment() {
        // WPA_PSK in allowedKeyManagement is what later appears in the context's supported key
        // setup algorithms.
        repository.connectedWifiConfiguration = WifiConfiguration().apply { allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK) }
        repository.wifiConnectionFlow.tryEmit(connected("A", 3))
        repository.wifiMacAddress = "mac-2"
        // This has the same SSID as the previous event with a new signal level, so it is logged as
        // wifi_connectivity_changed, not network_connected.
        repository.wifiConnectionFlow.tryEmit(connected("A", 4))
        repository.wifiConnectionFlow.tryEmit(connected("B", 4))
        repository.connectedWifiConfiguration = null
        repository.wifiConnectionFlow.tryEmit(WifiConnection.Disconnected)
        // Unknown produces no trace, which is why five emissions give four payloads.
        repository.wifiConnectionFlow.tryEmit(WifiConnection.Unknown)

        val (first, changed, other, lost) = traceLogger.payloads
        assertEquals(4, traceLogger.payloads.size)
        val wifi = first.event!!.network_connected!!.wifi!!.connected!!
        assertEquals(listOf("A", 3, 5, 2412, "PSK", ""), listOf(wifi.ssid, wifi.signal_level, wifi.num_signal_levels, wifi.frequency, wifi.security, wifi.ip_address))
        assertEquals(listOf("mac-1", "router", "WPA_PSK"), first.context!!.wifi!!.run { listOf(mac_address, router_mac_address) + supported_key_setup_algorithms })
        assertEquals(4, changed.event!!.wifi_connectivity_changed!!.wifi_connection!!.connected!!.signal_level)
        assertEquals("mac-2", changed.context!!.wifi!!.mac_address)
        assertEquals("B", other.event!!.network_connected!!.wifi!!.connected!!.ssid)
        assertNotNull(lost.event!!.network_lost)
        // The configuration was cleared before the disconnect, so the algorithm list is empty
        // instead of holding WPA_PSK.
        assertEquals(emptyList<String>(), lost.context!!.wifi!!.supported_key_setup_algorithms)
        // Every connectivity event is traced under the method name event and ends with success.
        assertEquals(List(4) { "event:ok" }, traceLogger.ends)
    }

    @Test
    fun linkPropertiesAreLoggedAndNullIsDropped() {
        // A null link-properties value logs nothing; single() below proves that only the Ethernet
        // emission produced a trace.
        repository.linkFlows.getValue(ConnectivityType.WIFI).tryEmit(null)
        val dns = InetAddress.getByName("8.8.4.4")
        repository.linkFlows.getValue(ConnectivityType.ETHERNET).tryEmit(
            NetworkLinkProperties("10.0.0.5", listOf(dns), InetAddress.getByName("255.255.255.0"), null)
        )
        val payload = traceLogger.payloads.single()
        val properties = payload.event!!.network_properties_changed!!.network_properties!!
        // DNS addresses become host strings, and the null gateway becomes an empty string.
        assertEquals(listOf("10.0.0.5", listOf("8.8.4.4"), "255.255.255.0", ""), properties.run { listOf(ip_address, dns_servers, subnet_mask, gateway) })
        assertNotNull(payload.context!!.ethernet)
    }

    @Test
    fun ethernetConnectedAndLostAreLoggedWithEthernetContext() {
        repository.ethernetConnectionFlow.tryEmit(EthernetConnection.Connected)
        repository.ethernetConnectionFlow.tryEmit(EthernetConnection.Disconnected)
        val (up, down) = traceLogger.payloads
        assertNotNull(up.event!!.network_connected!!.ethernet)
        assertNotNull(down.event!!.network_lost)
        // Ethernet events carry an Ethernet context and never a Wi-Fi one.
        assertEquals(listOf(true, true), listOf(up, down).map { it.context!!.ethernet != null && it.context!!.wifi == null })
    }

    @Test
    fun connectionAttemptEndsByResultAndNoneLogsNothing() {
        val scan = ScanResult().apply { SSID = "Shop"; BSSID = "aa:bb:cc:dd:ee:ff"; capabilities = "[WPA2-PSK-CCMP]" }
        // None starts no trace, so payloads.first() belongs to the Success attempt and only two
        // endings are recorded.
        logger.logWifiConnectionEventAttempt(scan, WifiAuthenticationResult.None)
        logger.logWifiConnectionEventAttempt(scan, WifiAuthenticationResult.Success)
        logger.logWifiConnectionEventAttempt(scan, WifiAuthenticationResult.Timeout)
        // Success ends connection_attempt as ok; Timeout ends it with an error message that names
        // the result.
        assertEquals(listOf("connection_attempt:ok", "connection_attempt:Failed to connect: Timeout"), traceLogger.ends)
        val attempt = traceLogger.payloads.first().event!!.wifi_connection_attempt!!
        assertEquals(listOf("Shop", "aa:bb:cc:dd:ee:ff", "[WPA2-PSK-CCMP]"), listOf(attempt.ssid, attempt.bssid, attempt.capabilities))
    }
}
