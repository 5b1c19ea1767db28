/*
 * Enumerates the connection states a reader can report.
 */
package mek.stripeterminal.api

enum class ConnectionStatusApi {
    NOT_CONNECTED,
    CONNECTED,
    CONNECTING
}
