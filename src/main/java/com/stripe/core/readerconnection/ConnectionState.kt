/*
 * Stages of a reader connection, held in ConnectionSummary.state.
 */
package com.stripe.core.readerconnection

enum class ConnectionState {
    NOT_CONNECTED,
    DISCOVERING,
    CONNECTING,
    FETCHING_INFO,
    STARTING_SESSION,
    CONNECTED,
    DISCONNECTING,
}
