/*
 * Names the two network kinds whose link properties can be requested.
 */
package com.stripe.core.connectivity

enum class ConnectivityType {
    WIFI,
    ETHERNET
}
