package com.stripe.core.connectivity

/**
 * The outcome of a Wi-Fi connection attempt. None means there is no outcome to report.
 */
enum class WifiAuthenticationResult {
    None,
    Success,
    AuthenticationFailure,
    Timeout
}
