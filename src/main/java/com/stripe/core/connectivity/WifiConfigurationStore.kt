/*
 * Saves Wi-Fi network configurations as JSON strings in a DataStore, keyed by SSID, and rebuilds
 * WifiConfiguration objects from that JSON on read. By default the DataStore is backed by
 * encrypted shared preferences. Each save, forget or clear first writes through the DataStore,
 * then re-reads every stored entry and publishes the whole list to a state flow. Static IP details
 * are written only for static configs. On read they are parsed back as IPv4 addresses and applied
 * only when all of them are present; otherwise the advanced settings are cleared.
 */
package com.stripe.core.connectivity

import android.content.Context
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.stripe.core.connectivity.WifiConfigurationUtilities.clearAdvancedInfo
import com.stripe.core.connectivity.WifiConfigurationUtilities.getConfigType
import com.stripe.core.connectivity.WifiConfigurationUtilities.getCurrentStaticIpConfigurationOrEmpty
import com.stripe.core.connectivity.WifiConfigurationUtilities.ipv4orNull
import com.stripe.core.connectivity.WifiConfigurationUtilities.setAdvancedInfo
import com.stripe.jvmcore.dagger.ForApplication
import android.net.wifi.WifiConfiguration
import java.net.Inet4Address
import java.net.InetAddress
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class WifiConfigurationStore(
    private val dataStore: DataStore
) {

    /**
     * The injected constructor wires in the encrypted preferences store, while the primary
     * constructor accepts any DataStore implementation.
     */
    @Inject
    constructor(@ForApplication context: Context) : this(EncryptedPrefsDataStore(context))

    /**
     * Lazy, so the store is first read when the public flow is collected or when a mutation calls
     * emitConfiguredNetworks. In the second case the store is read twice: once to seed the flow,
     * then again to set its value.
     */
    private val _configuredNetworksFlow: MutableStateFlow<List<WifiConfiguration>> by lazy {
        MutableStateFlow(getConfiguredNetworks())
    }

    val configuredNetworksFlow: SharedFlow<List<WifiConfiguration>> by lazy {
        _configuredNetworksFlow.asSharedFlow()
    }

    private fun getConfiguredNetworks(): List<WifiConfiguration> {
        // Every key is treated as an SSID, and mapNotNull drops any entry whose JSON cannot be
        // parsed into a configuration.
        return dataStore.getAllKeys().mapNotNull { ssidString ->
            getWifiConfiguration(WifiSSID(ssidString))
        }
    }

    private fun emitConfiguredNetworks() {
        _configuredNetworksFlow.value = getConfiguredNetworks()
    }

    fun removeAllEntries() {
        dataStore.removeAllEntries()
        emitConfiguredNetworks()
    }

    fun saveWifiConfiguration(wifiConfiguration: WifiConfiguration) {
        // The key is the configuration's SSID as given, so saving the same SSID again overwrites
        // the earlier entry. Reads look the entry up by WifiSSID.value, which must match this key.
        dataStore.putString(wifiConfiguration.SSID, wifiConfiguration.toJSON().toString())
        emitConfiguredNetworks()
    }

    fun forgetWifiConfiguration(wifiConfiguration: WifiConfiguration) {
        dataStore.removeString(wifiConfiguration.SSID)
        emitConfiguredNetworks()
    }

    fun getWifiConfiguration(wifiSSID: WifiSSID): WifiConfiguration? =
        getJSONObject(wifiSSID)?.fromJSON(wifiSSID)

    fun getDnsServers(wifiSSID: WifiSSID): List<Inet4Address> =
        getJSONObject(wifiSSID)?.getDnsServers() ?: emptyList()

    private fun JSONObject?.getDnsServers(): List<Inet4Address> {
        val results = mutableListOf<Inet4Address>()
        // runCatching turns a missing or non-array key into null. DHCP entries have no DNS key, so
        // they yield an empty list.
        val dnsServerJsonArray = runCatching { this?.getJSONArray(DnsServers_JsonKey) }.getOrNull()
        dnsServerJsonArray?.let { jsonArray ->
            for (index in 0 until jsonArray.length()) {
                // Each element is parsed on its own, so an unparsable element, or one for which
                // ipv4orNull gives null, is skipped without losing the rest of the list.
                runCatching {
                    InetAddress.getByName(jsonArray.getString(index)).ipv4orNull()
                }.getOrNull()?.let {
                    results.add(it)
                }
            }
        }
        return results
    }

    fun getIPAddress(wifiSSID: WifiSSID): Inet4Address? =
        getJSONObject(wifiSSID)?.getIPAddress()

    private fun JSONObject.getIPAddress(): Inet4Address? =
        this.getStringFromJSON(IpAddress_JsonKey)?.let {
            runCatching { InetAddress.getByName(it).ipv4orNull() }.getOrNull()
        }

    fun getSubnetMask(wifiSSID: WifiSSID): InetAddress? =
        getJSONObject(wifiSSID)?.getSubnetMask()

    private fun JSONObject?.getSubnetMask(): Inet4Address? {
        // A null object or a missing key gives prefix length 0. A stored 24 is passed on as 24.
        val networkPrefixLength = this?.optInt(SubNetMask_JsonKey) ?: 0
        return SubnetMaskUtilities.prefixLengthToInetAddress(networkPrefixLength)
    }

    fun getGateway(wifiSSID: WifiSSID): InetAddress? =
        getJSONObject(wifiSSID)?.getGateway()

    private fun JSONObject.getGateway(): Inet4Address? =
        this.getStringFromJSON(Gateway_JsonKey)?.let {
            runCatching { InetAddress.getByName(it).ipv4orNull() }.getOrNull()
        }

    private fun getJSONObject(ssid: WifiSSID): JSONObject? {
        // A missing entry returns null before parsing, and malformed JSON also returns null
        // instead of throwing.
        val wifiConfigJsonString = dataStore.getString(ssid.value, null) ?: return null
        return runCatching { JSONObject(wifiConfigJsonString) }.getOrNull()
    }

    private fun WifiConfiguration.toJSON(): JSONObject {
        val configuration = this
        return JSONObject().apply {
            val staticInfo = configuration.getCurrentStaticIpConfigurationOrEmpty()
            val linkAddress = staticInfo.linkAddress
            // Every entry is written with version 0. fromJSON reads this value but does not branch
            // on it.
            put(SerializationVersion_JsonKey, CurrentSerializationVersion)
            put(PreSharedKey_JsonKey, configuration.preSharedKey)
            put(HiddenNetwork_JsonKey, configuration.hiddenSSID)
            // The prefix length is written for every config type, as 0 when the static info has no
            // link address.
            put(SubNetMask_JsonKey, linkAddress?.prefixLength ?: 0)
            val configType = configuration.getConfigType()
            when (configType) {
                WifiAdvancedConfig.DHCP -> {
                    // In org.json, put with a null value removes the key. DHCP entries therefore
                    // hold no address fields and read back with null address and gateway, which
                    // clears the advanced settings.
                    put(IpAddress_JsonKey, null)
                    put(Gateway_JsonKey, null)
                    put(DnsServers_JsonKey, null)
                }
                WifiAdvancedConfig.STATIC -> {
                    put(IpAddress_JsonKey, linkAddress?.address?.hostAddress)
                    put(Gateway_JsonKey, staticInfo.gateway?.hostAddress)
                    // DNS servers are stored as host-address strings, which getDnsServers parses
                    // back in order.
                    put(DnsServers_JsonKey, JSONArray(staticInfo.dnsServers.map { it.hostAddress }))
                }
                else -> {
                    /* no-op */
                }
            }
        }
    }

    private fun JSONObject.fromJSON(ssid: WifiSSID): WifiConfiguration? {
        val preSharedKey = this.optString(PreSharedKey_JsonKey) ?: return null
        val hiddenNetwork = this.optBoolean(HiddenNetwork_JsonKey, false)
        @Suppress("UNUSED_VARIABLE")
        val serializationVersion = this.optInt(SerializationVersion_JsonKey, 0)
        val ipAddress = this.getIPAddress()
        val subnetMask = this.getSubnetMask()
        val gateway = this.getGateway()
        val dnsServers = this.getDnsServers()
        return WifiConfiguration().apply {
            SSID = ssid.value
            this.preSharedKey = preSharedKey
            hiddenSSID = hiddenNetwork

            // The || short-circuits, so setAdvancedInfo runs only when all four values are
            // present. For example, a static entry whose gateway fails to parse skips
            // setAdvancedInfo and goes straight to clearAdvancedInfo, as does a failed
            // setAdvancedInfo call.
            if (ipAddress == null || subnetMask == null || gateway == null || dnsServers.isEmpty() ||
                this.setAdvancedInfo(ipAddress, subnetMask, gateway, dnsServers)
                    .not()
            ) {
                clearAdvancedInfo()
            }
        }
    }

    /**
     * Data store interface to store WifiConfiguration.
     */
    interface DataStore {
        /**
         * A null value is passed through to the backing store unchanged.
         */
        fun putString(key: String, value: String?)

        fun getString(key: String, defaultString: String?): String?

        fun removeString(key: String)

        /**
         * Must return the plain SSID strings, because getConfiguredNetworks wraps each key in
         * WifiSSID to look its entry up again.
         */
        fun getAllKeys(): Set<String>

        fun removeAllEntries()
    }

    /**
     * This class stores WifiConfiguration using Android's EncryptedSharedPreferences API,
     * which encrypts the stored keys and values with a master key kept in the Android keystore.
     */
    class EncryptedPrefsDataStore(context: Context) : DataStore {
        /**
         * The master key uses the AES256_GCM scheme and is held in the Android keystore.
         */
        private val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        /**
         * Keys use deterministic AES256_SIV, so the same SSID always maps to the same stored entry
         * and getString can find it. Values use AES256_GCM.
         */
        private val sharedPreferences = EncryptedSharedPreferences.create(
            context,
            SHARED_PREFERENCES_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )

        override fun putString(key: String, value: String?) {
            // The core-ktx edit block applies rather than commits by default. It updates the
            // in-memory map at once, so the re-read in emitConfiguredNetworks sees the change
            // before the disk write finishes.
            sharedPreferences.edit {
                putString(key, value)
            }
        }

        override fun getString(key: String, defaultString: String?): String? {
            return sharedPreferences.getString(key, defaultString)
        }

        override fun removeString(key: String) {
            sharedPreferences.edit {
                remove(key)
            }
        }

        override fun getAllKeys(): Set<String> {
            // Reading all decrypts every entry, and the returned keys are the plaintext SSIDs.
            return sharedPreferences.all.keys
        }

        override fun removeAllEntries() {
            sharedPreferences.edit {
                clear()
            }
        }
    }

    companion object {
        /**
         * Renaming this file name would leave previously saved networks unreachable.
         */
        private const val SHARED_PREFERENCES_NAME = "wifi_config_store"

        private const val CurrentSerializationVersion = 0

        private const val SerializationVersion_JsonKey = "version"

        private const val PreSharedKey_JsonKey = "pre_shared_key"

        /**
         * These JSON key strings are persisted, so changing any of them stops existing entries
         * from reading back that field.
         */
        private const val HiddenNetwork_JsonKey = "hidden_key"
        const val SubNetMask_JsonKey: String = "subnet_mask"

        const val IpAddress_JsonKey = "ip_address"

        const val Gateway_JsonKey: String = "gateway"

        const val DnsServers_JsonKey: String = "dns_servers"

        /**
         * Both a missing key and a blank value become null, which getIPAddress and getGateway
         * treat as absent.
         */
        private fun JSONObject?.getStringFromJSON(key: String): String? {
            return this?.optString(key)?.takeIf { it.isNotBlank() }
        }
    }
}
