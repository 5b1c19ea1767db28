package com.stripe.core.connectivity

import java.net.Inet4Address
import java.net.InetAddress

object SubnetMaskUtilities {
    /**
     * Turns a network prefix length (24) into its IPv4 mask (255.255.255.0). Lengths outside 1..32,
     * including the 0 stored when there is no link address, give null.
     */
    fun prefixLengthToInetAddress(prefixLength: Int): Inet4Address? {
        if (prefixLength !in 1..32) {
            return null
        }
        val mask = (-1L shl (32 - prefixLength)).toInt()
        val bytes = ByteArray(4) { index -> (mask ushr (24 - 8 * index)).toByte() }
        return InetAddress.getByAddress(bytes) as Inet4Address
    }
}
