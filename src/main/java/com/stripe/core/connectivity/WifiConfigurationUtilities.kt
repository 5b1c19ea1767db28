package com.stripe.core.connectivity

import android.net.IpConfiguration
import android.net.LinkAddress
import android.net.StaticIpConfiguration
import android.net.wifi.WifiConfiguration
import java.net.Inet4Address
import java.net.InetAddress
import java.util.BitSet

/**
 * Reads a Wi-Fi configuration's security settings as names, and reads and writes its IP settings
 * through WifiConfiguration's static-IP members.
 */
object WifiConfigurationUtilities {
    fun getSupportedKeys(wifiConfiguration: WifiConfiguration): List<String> =
        wifiConfiguration.allowedKeyManagement.toNames(WifiConfiguration.KeyMgmt.strings)

    fun getSupportedProtocols(wifiConfiguration: WifiConfiguration): List<String> =
        wifiConfiguration.allowedProtocols.toNames(WifiConfiguration.Protocol.strings)

    fun getAuthAlgorithms(wifiConfiguration: WifiConfiguration): List<String> =
        wifiConfiguration.allowedAuthAlgorithms.toNames(WifiConfiguration.AuthAlgorithm.strings)

    fun getPairwiseCiphers(wifiConfiguration: WifiConfiguration): List<String> =
        wifiConfiguration.allowedPairwiseCiphers.toNames(WifiConfiguration.PairwiseCipher.strings)

    fun getGroupCiphers(wifiConfiguration: WifiConfiguration): List<String> =
        wifiConfiguration.allowedGroupCiphers.toNames(WifiConfiguration.GroupCipher.strings)

    /**
     * A set bit with no name in [names] is given by its index.
     */
    private fun BitSet.toNames(names: Array<String>): List<String> =
        stream().toArray().map { names.getOrElse(it) { _ -> it.toString() } }

    /**
     * Drops any static IP settings; the network then gets its settings by DHCP.
     */
    fun WifiConfiguration.clearAdvancedInfo() {
        ipAssignment = IpConfiguration.IpAssignment.DHCP
        staticIpConfiguration = null
    }

    fun WifiConfiguration.getConfigType(): WifiAdvancedConfig = when (ipAssignment) {
        IpConfiguration.IpAssignment.STATIC -> WifiAdvancedConfig.STATIC
        IpConfiguration.IpAssignment.DHCP -> WifiAdvancedConfig.DHCP
        else -> WifiAdvancedConfig.UNASSIGNED
    }

    fun WifiConfiguration.getCurrentStaticIpConfigurationOrEmpty(): StaticIpConfiguration =
        staticIpConfiguration ?: StaticIpConfiguration()

    fun InetAddress.ipv4orNull(): Inet4Address? = this as? Inet4Address

    /**
     * Sets static IP settings. Returns false, leaving the configuration as it was, when
     * [subnetMask] is not a contiguous mask.
     */
    fun WifiConfiguration.setAdvancedInfo(
        ipAddress: Inet4Address,
        subnetMask: Inet4Address,
        gateway: Inet4Address,
        dnsServers: List<Inet4Address>
    ): Boolean {
        val mask = subnetMask.address.fold(0) { acc, byte -> (acc shl 8) or (byte.toInt() and 0xff) }
        val prefixLength = Integer.bitCount(mask)
        if (prefixLength == 0 || mask != (-1L shl (32 - prefixLength)).toInt()) {
            return false
        }
        staticIpConfiguration = StaticIpConfiguration.Builder()
            .setIpAddress(LinkAddress(ipAddress, prefixLength))
            .setGateway(gateway)
            .setDnsServers(dnsServers)
            .build()
        ipAssignment = IpConfiguration.IpAssignment.STATIC
        return true
    }
}

/**
 * The address and prefix length of a static IP setup.
 */
val StaticIpConfiguration.linkAddress: LinkAddress?
    get() = ipAddress
