package com.stripe.core.connectivity

/**
 * The security a Wi-Fi network uses. Its name is what gets logged; UNSUPPORTED is logged as empty.
 */
enum class WifiSecurity {
    OPEN,
    WEP,
    PSK,
    SAE,
    EAP,
    UNSUPPORTED
}
