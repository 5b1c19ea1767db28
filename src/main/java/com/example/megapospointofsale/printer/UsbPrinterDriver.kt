/*
 * Finds USB printers, opens one and writes print data to it in bulk transfers. getUsbPrinters
 * reports each device under its UsbManager device name, and connect uses that name to look the
 * device up again. connect closes any earlier link, asks for permission when needed, claims an
 * interface with a bulk OUT endpoint and stores connection, interface, endpoint and device. print
 * uses the stored connection and endpoint, and disconnect releases the interface and clears every
 * field.
 */
package com.example.megapospointofsale.printer

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * USB printer driver: a printer-class device, written through its bulk OUT endpoint.
 * The address is the device name UsbManager lists it under.
 */
class UsbPrinterDriver(private val context: Context) {

    companion object {
        private const val TAG = "UsbPrinter"
        private const val ACTION_USB_PERMISSION = "com.example.megapospointofsale.USB_PERMISSION"
        private const val TRANSFER_TIMEOUT_MS = 5_000
        private const val CHUNK = 16 * 1024
    }

    @Volatile private var connection: UsbDeviceConnection? = null
    @Volatile private var endpoint: UsbEndpoint? = null
    private var usbInterface: UsbInterface? = null
    private var device: UsbDevice? = null

    private val usbManager: UsbManager?
        get() = context.getSystemService(UsbManager::class.java)

    /**
     * Needs both connection and endpoint, which connect stores only together with the claimed
     * interface.
     */
    val isConnected: Boolean
        get() = connection != null && endpoint != null

    /** The printer-class interface of the device, if it has one. */
    private fun printerInterface(d: UsbDevice): UsbInterface? =
        (0 until d.interfaceCount).map { d.getInterface(it) }
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }

    fun getUsbPrinters(): List<PrinterInfo> {
        val devices = usbManager?.deviceList?.values ?: return emptyList()
        // A device may declare its class only per interface, so a device whose device class is not
        // printer is still kept when one of its interfaces is.
        return devices
            .filter { it.deviceClass == UsbConstants.USB_CLASS_PRINTER || printerInterface(it) != null }
            .map { PrinterInfo(it.productName ?: "USB Printer", it.deviceName, "usb") }
    }

    suspend fun connect(address: String): Boolean = withContext(Dispatchers.IO) {
        disconnect()
        val manager = usbManager ?: return@withContext false
        val d = manager.deviceList[address]
        if (d == null) {
            Log.e(TAG, "No USB device at $address")
            return@withContext false
        }
        if (!manager.hasPermission(d)) {
            // The user answers the system dialog; connecting again once granted succeeds.
            val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
            // requestPermission returns at once; the answer comes as an ACTION_USB_PERMISSION
            // broadcast, which setPackage limits to this app.
            manager.requestPermission(d,
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE))
            Log.w(TAG, "USB permission requested for $address")
            return@withContext false
        }
        // A printer-class interface is taken first even if it has no bulk OUT endpoint, and then
        // ep is null below. Only a device without such an interface falls back to the first
        // interface that has a bulk OUT endpoint.
        val intf = printerInterface(d) ?: (0 until d.interfaceCount).map { d.getInterface(it) }
            .firstOrNull { bulkOut(it) != null }
        val ep = intf?.let { bulkOut(it) }
        if (intf == null || ep == null) {
            Log.e(TAG, "No bulk OUT endpoint on $address")
            return@withContext false
        }
        val conn = manager.openDevice(d)
        // With force set to true, claimInterface detaches a kernel driver that holds the
        // interface. If opening or claiming fails, the opened connection is closed so it does not
        // stay open.
        if (conn == null || !conn.claimInterface(intf, true)) {
            conn?.close()
            Log.e(TAG, "Cannot open $address")
            return@withContext false
        }
        device = d
        usbInterface = intf
        endpoint = ep
        // connection is stored last, so isConnected turns true only once the endpoint and
        // interface are set.
        connection = conn
        Log.i(TAG, "Connected to $address")
        true
    }

    private fun bulkOut(intf: UsbInterface): UsbEndpoint? =
        (0 until intf.endpointCount).map { intf.getEndpoint(it) }.firstOrNull {
            it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT
        }

    fun disconnect() {
        connection?.let { conn ->
            usbInterface?.let { conn.releaseInterface(it) }
            conn.close()
        }
        connection = null
        endpoint = null
        usbInterface = null
        device = null
    }

    suspend fun print(data: ByteArray): Boolean = withContext(Dispatchers.IO) {
        val conn = connection ?: return@withContext false
        val ep = endpoint ?: return@withContext false
        var offset = 0
        while (offset < data.size) {
            // Example: 40,000 bytes go out as 16,384, 16,384 and 7,232 bytes. Empty data sends
            // nothing and returns true.
            val len = minOf(CHUNK, data.size - offset)
            val sent = conn.bulkTransfer(ep, data.copyOfRange(offset, offset + len), len, TRANSFER_TIMEOUT_MS)
            // bulkTransfer returns the count of bytes sent, or a negative value on error. Zero
            // counts as failure too, because it would never advance offset.
            if (sent <= 0) {
                Log.e(TAG, "Bulk transfer failed at byte $offset")
                return@withContext false
            }
            // Advancing by sent rather than len sends again any part of a chunk that the device
            // did not take.
            offset += sent
        }
        true
    }

    fun getConnectedDeviceName(): String? = device?.let { it.productName ?: "USB Printer" }

    fun getConnectedDeviceAddress(): String? = device?.deviceName
}
