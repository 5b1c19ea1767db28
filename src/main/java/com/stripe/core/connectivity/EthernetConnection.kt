package com.stripe.core.connectivity

sealed class EthernetConnection {
    object Connected : EthernetConnection()

    object Disconnected : EthernetConnection()

    /**
     * The state could not be read.
     */
    object Unknown : EthernetConnection()
}
