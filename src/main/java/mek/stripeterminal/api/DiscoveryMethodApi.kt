/*
 * Discovery methods, decoded from the ordinal sent on the discovery channel.
 */
package mek.stripeterminal.api

enum class DiscoveryMethodApi {
    BLUETOOTH_SCAN,
    BLUETOOTH_PROXIMITY,
    INTERNET,
    LOCAL_MOBILE,
    HAND_OFF,
    EMBEDDED,
    USB
}
