/*
 * Talks to a Bluetooth printer by its MAC address over an RFCOMM socket. getPairedDevices lists
 * bonded devices as PrinterInfo whose address connect takes back. connect closes any earlier link
 * and then fills output, device and socket. print hands the current output to writeAll, so after
 * disconnect clears the fields, print returns false.
 */
package com.example.megapospointofsale.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.OutputStream
import java.util.UUID

/**
 * Bluetooth printer driver: a paired device over an RFCOMM serial port (SPP) socket.
 */
class BluetoothPrinterDriver(private val context: Context) {

    companion object {
        private const val TAG = "BtPrinter"
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    @Volatile private var socket: BluetoothSocket? = null
    @Volatile private var output: OutputStream? = null
    private var device: BluetoothDevice? = null

    private val adapter: BluetoothAdapter?
        get() = context.getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * Uses the socket's own connected flag, so it is false before connect and after disconnect
     * nulls the field.
     */
    val isConnected: Boolean
        get() = socket?.isConnected ?: false

    /**
     * Paired (bonded) devices; the user picks the printer among them.
     */
    fun getPairedDevices(): List<PrinterInfo> {
        val bonded = adapter?.bondedDevices ?: return emptyList()
        // Devices without a name are listed as Bluetooth Printer; the address is kept verbatim for
        // connect.
        return bonded.map { PrinterInfo(it.name ?: "Bluetooth Printer", it.address, "bluetooth") }
    }

    suspend fun connect(address: String): Boolean = withContext(Dispatchers.IO) {
        disconnect()
        val bt = adapter
        // checkBluetoothAddress accepts only the upper-case, colon-separated six-byte form, and
        // getRemoteDevice would throw on anything else.
        if (bt == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.e(TAG, "No Bluetooth adapter or bad address: $address")
            return@withContext false
        }
        var s: BluetoothSocket? = null
        try {
            val d = bt.getRemoteDevice(address)
            // Discovery slows an RFCOMM connect down.
            bt.cancelDiscovery()
            s = d.createRfcommSocketToServiceRecord(SPP_UUID)
            s.connect()
            output = s.outputStream
            device = d
            // socket is set last because isConnected reads it, so the driver reports connected
            // only once output and device are in place.
            socket = s
            Log.i(TAG, "Connected to $address")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Connect to $address failed: ${e.message}")
            // A socket that failed to connect is closed so it is not left open; the fields stay
            // null from the earlier disconnect.
            try { s?.close() } catch (ignored: Exception) { }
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
        output = null
        device = null
    }

    suspend fun print(data: ByteArray): Boolean = writeAll(output, data, TAG)

    fun getConnectedDeviceName(): String? = try {
        // getName can throw SecurityException when the Bluetooth connect permission is not
        // granted, and that case yields null.
        device?.name
    } catch (e: SecurityException) {
        null
    }

    fun getConnectedDeviceAddress(): String? = device?.address
}
