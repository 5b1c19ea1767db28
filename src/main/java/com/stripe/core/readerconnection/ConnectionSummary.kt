package com.stripe.core.readerconnection

import com.stripe.core.hardware.Reader

/** Where the connection to a reader stands, and the reader it is with. */
data class ConnectionSummary(
    val state: ConnectionState,
    val device: Reader? = null,
)
