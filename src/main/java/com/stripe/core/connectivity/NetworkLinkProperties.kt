/*
 * A network's addressing; every field except the DNS list may be null.
 */
package com.stripe.core.connectivity

import java.net.InetAddress

data class NetworkLinkProperties(
    val ipAddress: String?,
    val dnsServers: List<InetAddress>,
    val subnetMask: InetAddress?,
    val gateway: InetAddress?
)
