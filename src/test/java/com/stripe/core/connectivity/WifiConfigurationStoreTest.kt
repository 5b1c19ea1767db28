/*
 * Checks that WifiConfigurationStore saves a WifiConfiguration as a string entry keyed by its SSID
 * and reads it back. An in-memory map stands in for keystore-backed storage. The tests cover
 * static and DHCP addressing, a static setup with no DNS server, unreadable stored data, and the
 * configured-networks flow that each save, forget and clear updates.
 */
package com.stripe.core.connectivity

import android.net.wifi.WifiConfiguration
import com.stripe.core.connectivity.WifiConfigurationUtilities.clearAdvancedInfo
import com.stripe.core.connectivity.WifiConfigurationUtilities.getConfigType
import com.stripe.core.connectivity.WifiConfigurationUtilities.setAdvancedInfo
import java.net.Inet4Address
import java.net.InetAddress
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** In-memory store handed to the primary constructor (Robolectric has no Android keystore). */
class MapDataStore : WifiConfigurationStore.DataStore {
    val map = linkedMapOf<String, String>()
    /**
     * A null value removes the key instead of storing it, so a null put leaves the map as
     * removeString would.
     */
    override fun putString(key: String, value: String?) { if (value == null) map.remove(key) else map[key] = value }
    /**
     * A missing key falls back to the caller's default.
     */
    override fun getString(key: String, defaultString: String?) = map[key] ?: defaultString
    override fun removeString(key: String) { map.remove(key) }
    /**
     * This returns a copy, so a caller iterating the keys is unaffected by later writes.
     */
    override fun getAllKeys(): Set<String> = map.keys.toSet()
    override fun removeAllEntries() = map.clear()
}

@RunWith(RobolectricTestRunner::class)
class WifiConfigurationStoreTest {
    private val dataStore = MapDataStore()
    private val store = WifiConfigurationStore(dataStore)

    /**
     * A numeric literal is parsed without a name lookup; the cast holds only for IPv4 literals.
     */
    private fun ip(s: String) = InetAddress.getByName(s) as Inet4Address

    private fun config(ssid: String, static: Boolean, dns: List<Inet4Address> = listOf(ip("8.8.8.8"), ip("1.1.1.1"))) =
        WifiConfiguration().apply {
            SSID = ssid
            preSharedKey = "\"secret\""
            hiddenSSID = true
            // clearAdvancedInfo in the other branch leaves the DHCP case with no static settings.
            if (static) setAdvancedInfo(ip("192.168.1.10"), ip("255.255.255.0"), ip("192.168.1.1"), dns)
            else clearAdvancedInfo()
        }

    @Test
    fun staticConfigurationRoundTrips() {
        store.saveWifiConfiguration(config("\"Shop\"", static = true))
        val read = store.getWifiConfiguration(WifiSSID("\"Shop\""))!!
        assertEquals("\"secret\"", read.preSharedKey)
        assertTrue(read.hiddenSSID)
        assertEquals(WifiAdvancedConfig.STATIC, read.getConfigType())
        val static = read.staticIpConfiguration!!
        assertEquals("192.168.1.10/24", static.ipAddress.toString())
        assertEquals(ip("192.168.1.1"), static.gateway)
        assertEquals(listOf(ip("8.8.8.8"), ip("1.1.1.1")), static.dnsServers)
        assertEquals(ip("255.255.255.0"), store.getSubnetMask(WifiSSID("\"Shop\"")))
    }

    @Test
    fun dhcpConfigurationRoundTripsWithoutStaticSettings() {
        store.saveWifiConfiguration(config("\"Shop\"", static = false))
        val ssid = WifiSSID("\"Shop\"")
        val read = store.getWifiConfiguration(ssid)!!
        assertEquals(WifiAdvancedConfig.DHCP, read.getConfigType())
        assertNull(read.staticIpConfiguration)
        // With DHCP, the per-field getters give null, and the DNS list is empty rather than null.
        assertNull(store.getIPAddress(ssid))
        assertNull(store.getGateway(ssid))
        assertTrue(store.getDnsServers(ssid).isEmpty())
    }

    @Test
    fun partialStaticSetupFallsBackToClearedSettings() {
        // Address, mask and gateway are stored, but no DNS server.
        store.saveWifiConfiguration(config("\"NoDns\"", static = true, dns = emptyList()))
        val read = store.getWifiConfiguration(WifiSSID("\"NoDns\""))!!
        // The missing DNS list alone is enough to turn the read into DHCP.
        assertEquals(WifiAdvancedConfig.DHCP, read.getConfigType())
        assertNull(read.staticIpConfiguration)
    }

    @Test
    fun malformedJsonReadsAsAbsent() {
        // This writes straight into the backing map under the quoted SSID, the key the store
        // reads, so the store must parse the broken text.
        dataStore.putString("\"Broken\"", "{not json")
        // Unparseable data reads as absent instead of throwing, and the DNS getter gives an empty
        // list.
        assertNull(store.getWifiConfiguration(WifiSSID("\"Broken\"")))
        assertTrue(store.getDnsServers(WifiSSID("\"Broken\"")).isEmpty())
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun configuredNetworksFlowEmitsEachChange() = runTest {
        val emissions = mutableListOf<List<String>>()
        // The unconfined dispatcher starts the collector at once, so it sees the initial empty
        // list and each change before the next call returns.
        val job = launch(UnconfinedTestDispatcher(testScheduler)) {
            store.configuredNetworksFlow.collect { list -> emissions.add(list.map { it.SSID }) }
        }
        val a = config("\"A\"", static = false)
        store.saveWifiConfiguration(a)
        store.saveWifiConfiguration(config("\"B\"", static = true))
        store.forgetWifiConfiguration(a)
        store.removeAllEntries()
        job.cancel()
        // There is one emission on subscription plus one after each of the four mutating calls;
        // forgetting A leaves only B.
        assertEquals(listOf(listOf(), listOf("\"A\""), listOf("\"A\"", "\"B\""), listOf("\"B\""), listOf()), emissions)
        // removeAllEntries empties the underlying data store as well as the emitted list.
        assertTrue(dataStore.map.isEmpty())
    }
}
