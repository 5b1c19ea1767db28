/*
 * Opens a plain TCP socket to a network printer and writes print jobs to it through writeAll.
 * connect splits the address into host and port and closes any earlier socket. It keeps host and
 * port for the name and address getters, which report them only while isConnected holds.
 */
package com.example.megapospointofsale.printer

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Network printer driver: raw TCP to `host[:port]`, port 9100 when none is given.
 */
class WifiPrinterDriver {

    companion object {
        private const val TAG = "WifiPrinter"
        private const val DEFAULT_PORT = 9100
        private const val CONNECT_TIMEOUT_MS = 5_000
    }

    @Volatile private var socket: Socket? = null
    @Volatile private var output: OutputStream? = null
    private var host: String? = null
    private var port: Int = DEFAULT_PORT

    val isConnected: Boolean
        get() = socket?.let { it.isConnected && !it.isClosed } ?: false

    suspend fun connect(address: String): Boolean = withContext(Dispatchers.IO) {
        disconnect()
        val h = address.substringBefore(':').trim()
        // Example: "lab:9101" gives host lab and port 9101. "lab" or "lab:x" gets 9100, because
        // substringAfter yields "" when there is no colon and toIntOrNull then yields null.
        val p = address.substringAfter(':', "").trim().toIntOrNull() ?: DEFAULT_PORT
        // An address such as ":9100" leaves an empty host and is refused.
        if (h.isEmpty()) {
            Log.e(TAG, "No printer host given")
            return@withContext false
        }
        try {
            val s = Socket()
            // The timeout limits how long the connect waits for the printer. A failure goes to the
            // catch and leaves the fields null.
            s.connect(InetSocketAddress(h, p), CONNECT_TIMEOUT_MS)
            host = h
            port = p
            output = s.getOutputStream()
            socket = s
            Log.i(TAG, "Connected to $h:$p")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Connect to $h:$p failed: ${e.message}")
            false
        }
    }

    fun disconnect() {
        try {
            socket?.close()
        } catch (e: Exception) {
            Log.w(TAG, "Close failed: ${e.message}")
        }
        socket = null
        // host and port are kept, but the getters check isConnected, so they return null after
        // this.
        output = null
    }

    suspend fun print(data: ByteArray): Boolean = writeAll(output, data, TAG)

    fun getConnectedDeviceName(): String? = if (isConnected) "WiFi Printer ($host)" else null

    fun getConnectedDeviceAddress(): String? = if (isConnected) "$host:$port" else null
}

/** Writes [data] to a connected printer's stream; false when there is none or the write fails. */
internal suspend fun writeAll(out: OutputStream?, data: ByteArray, tag: String): Boolean =
    withContext(Dispatchers.IO) {
        // Shared by the Bluetooth and network drivers; a null stream means their connect has not
        // succeeded or disconnect has run.
        if (out == null) return@withContext false
        try {
            out.write(data)
            out.flush()
            true
        } catch (e: Exception) {
            Log.e(tag, "Print failed: ${e.message}")
            false
        }
    }
