/*
 * Routes all printer work through one of three drivers (Bluetooth, WiFi, USB), chosen by the
 * activeType string, and keeps settings in a private SharedPreferences file. A successful connect
 * sets activeType and saves the address, type and name, so autoReconnect can replay connect later.
 * Every print job goes through printRaw, which dispatches on activeType and fails when no type is
 * set. Receipts get stored store details added, are built by EscPosCommands, and are sent once per
 * stored copy count. Settings are written by updateSettings and read back by getStatus,
 * getSettings and printReceipt.
 */
package com.example.megapospointofsale.printer

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay

/**
 * Unified Printer Manager — single entry point for all printer operations.
 *
 * Responsibilities:
 * 1. Auto-reconnect to last saved printer
 * 2. Unified print interface (Bluetooth / WiFi / USB)
 * 3. Receipt and KOT printing with ESC/POS
 * 4. Cash drawer kick
 * 5. Printer status reporting
 * 6. Persist printer settings via SharedPreferences
 */
class PrinterManager(private val context: Context) {

    /**
     * Preference keys. connect writes the KEY_LAST_PRINTER_* entries, and updateSettings writes
     * the auto-print, copies and store entries.
     */
    companion object {
        private const val TAG = "PrinterMgr"
        private const val PREFS_NAME = "megapos_printer_prefs"
        private const val KEY_LAST_PRINTER_ADDRESS = "last_printer_address"
        private const val KEY_LAST_PRINTER_NAME = "last_printer_name"
        private const val KEY_LAST_PRINTER_TYPE = "last_printer_type"
        private const val KEY_AUTO_PRINT = "auto_print_enabled"
        private const val KEY_PRINT_COPIES = "print_copies"
        private const val KEY_STORE_NAME = "store_name"
        private const val KEY_STORE_ADDRESS = "store_address"
        private const val KEY_STORE_PHONE = "store_phone"
    }

    /**
     * One instance of each driver lasts as long as the manager. Only the one matching activeType
     * is used for status and printing, but disconnect acts on all three.
     */
    private val btDriver = BluetoothPrinterDriver(context)
    private val usbDriver = UsbPrinterDriver(context)
    private val wifiDriver = WifiPrinterDriver()
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings, and destroy cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // ─── Active type tracking ────────────────────────────────────────────
    private var activeType: String? = null // "bluetooth", "wifi", "usb"

    // ═════════════════════════════════════════════════════════════════════
    // Status & Connection
    // ═════════════════════════════════════════════════════════════════════

    val isConnected: Boolean
        get() = when (activeType) {
            "bluetooth" -> btDriver.isConnected
            "wifi" -> wifiDriver.isConnected
            "usb" -> usbDriver.isConnected
            else -> false
        }

    /**
     * Get full printer status map.
     */
    fun getStatus(): Map<String, Any> {
        // Connection state comes live from the active driver. Name and address are null when no
        // type is active.
        val connected = isConnected
        val name: String? = when (activeType) {
            "bluetooth" -> btDriver.getConnectedDeviceName()
            "wifi" -> wifiDriver.getConnectedDeviceName()
            "usb" -> usbDriver.getConnectedDeviceName()
            else -> null
        }
        val address: String? = when (activeType) {
            "bluetooth" -> btDriver.getConnectedDeviceAddress()
            "wifi" -> wifiDriver.getConnectedDeviceAddress()
            "usb" -> usbDriver.getConnectedDeviceAddress()
            else -> null
        }
        // Nulls become "" so every map value is a non-null Any. autoPrint and printCopies come
        // from preferences (defaults false and 1), not from the driver.
        return mapOf(
            "connected" to connected,
            "printerName" to (name ?: ""),
            "printerAddress" to (address ?: ""),
            "printerType" to (activeType ?: ""),
            "autoPrint" to prefs.getBoolean(KEY_AUTO_PRINT, false),
            "printCopies" to prefs.getInt(KEY_PRINT_COPIES, 1)
        )
    }

    // ═════════════════════════════════════════════════════════════════════
    // Scan
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Scan for all available printers: paired BT + USB.
     */
    fun scanPrinters(): List<Map<String, Any>> {
        // Only paired Bluetooth devices and USB printers are listed here; WiFi printers are not.
        val allDevices = mutableListOf<PrinterInfo>()

        // Bluetooth paired devices
        try {
            // Each source has its own try, so a Bluetooth failure is only logged and the USB
            // results are still returned.
            allDevices.addAll(btDriver.getPairedDevices())
        } catch (e: Exception) {
            Log.e(TAG, "BT scan error: ${e.message}")
        }

        // USB devices
        try {
            allDevices.addAll(usbDriver.getUsbPrinters())
        } catch (e: Exception) {
            Log.e(TAG, "USB scan error: ${e.message}")
        }

        Log.i(TAG, "Scan found ${allDevices.size} devices")
        return allDevices.map { it.toMap() }
    }

    // ═════════════════════════════════════════════════════════════════════
    // Connect / Disconnect
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Connect to a printer by address and type.
     * Persists the connection for auto-reconnect.
     */
    suspend fun connect(address: String, type: String): Boolean {
        Log.i(TAG, "Connecting to $type printer: $address")

        // Disconnect any existing
        disconnect()

        // disconnect() has already cleared activeType, so if this driver call fails, no printer is
        // active afterwards, even if one was connected before.
        val success = when (type) {
            "bluetooth" -> btDriver.connect(address)
            "wifi" -> wifiDriver.connect(address)
            "usb" -> usbDriver.connect(address)
            else -> {
                Log.e(TAG, "Unknown printer type: $type")
                false
            }
        }

        if (success) {
            // activeType is set only after the driver reports success, so printRaw never targets a
            // driver that failed to connect.
            activeType = type

            // Persist for auto-reconnect
            val name = when (type) {
                "bluetooth" -> btDriver.getConnectedDeviceName()
                "wifi" -> wifiDriver.getConnectedDeviceName()
                "usb" -> usbDriver.getConnectedDeviceName()
                else -> null
            }

            // apply() writes asynchronously. The name falls back to "Printer" when the driver
            // reports none, so getSettings shows a label for any saved printer.
            prefs.edit()
                .putString(KEY_LAST_PRINTER_ADDRESS, address)
                .putString(KEY_LAST_PRINTER_TYPE, type)
                .putString(KEY_LAST_PRINTER_NAME, name ?: "Printer")
                .apply()

            Log.i(TAG, "Connected and saved: $name ($address) type=$type")
        }

        return success
    }

    /**
     * Disconnect from all drivers.
     */
    fun disconnect() {
        // All three drivers are closed whatever activeType says, so a stale connection on another
        // transport cannot outlive a switch of type.
        btDriver.disconnect()
        usbDriver.disconnect()
        wifiDriver.disconnect()
        activeType = null
        Log.d(TAG, "All drivers disconnected")
    }

    /**
     * Auto-reconnect to the last saved printer.
     */
    suspend fun autoReconnect(): Boolean {
        val address = prefs.getString(KEY_LAST_PRINTER_ADDRESS, null)
        val type = prefs.getString(KEY_LAST_PRINTER_TYPE, null)

        // A missing or blank address or type means nothing was saved, and false is returned
        // without calling disconnect.
        if (address.isNullOrBlank() || type.isNullOrBlank()) {
            Log.d(TAG, "No saved printer to reconnect")
            return false
        }

        Log.i(TAG, "Auto-reconnecting to saved printer: $address (type=$type)")
        // This goes through the normal connect, so the current connection is dropped first and the
        // same values are saved again on success.
        return connect(address, type)
    }

    // ═════════════════════════════════════════════════════════════════════
    // Print Operations
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Send raw ESC/POS bytes to the connected printer.
     */
    suspend fun printRaw(data: ByteArray): Boolean {
        // The single dispatch point for every print path. With no active type it returns false
        // without sending anything.
        return when (activeType) {
            "bluetooth" -> btDriver.print(data)
            "wifi" -> wifiDriver.print(data)
            "usb" -> usbDriver.print(data)
            else -> {
                Log.e(TAG, "No printer connected")
                false
            }
        }
    }

    /**
     * Print a receipt with auto-settings from persisted config.
     */
    suspend fun printReceipt(orderData: Map<String, Any?>): Boolean {
        // Inject saved store info if not provided
        val enriched = orderData.toMutableMap()
        // The store name is replaced when the key is missing, or when its value is blank or not a
        // String. The fallback is the saved name, then "MegaPOS".
        if (!enriched.containsKey("storeName") ||
            (enriched["storeName"] as? String).isNullOrBlank()
        ) {
            enriched["storeName"] = prefs.getString(KEY_STORE_NAME, "MegaPOS") ?: "MegaPOS"
        }
        // Address and phone are filled only when the key is absent. A key the caller sets to null
        // stays null, and nothing saved also yields null.
        if (!enriched.containsKey("storeAddress")) {
            enriched["storeAddress"] = prefs.getString(KEY_STORE_ADDRESS, null)
        }
        if (!enriched.containsKey("storePhone")) {
            enriched["storePhone"] = prefs.getString(KEY_STORE_PHONE, null)
        }

        val receiptBytes = EscPosCommands.buildReceipt(enriched)
        // updateSettings keeps the saved value within 1..5. For example, copies = 3 sends the same
        // bytes three times with two 500 ms pauses.
        val copies = prefs.getInt(KEY_PRINT_COPIES, 1)

        var allSuccess = true
        for (i in 1..copies) {
            val success = printRaw(receiptBytes)
            // A failed copy does not stop later copies; it only makes the final result false.
            if (!success) {
                allSuccess = false
            }
            // Small delay between copies
            if (i < copies) {
                // The pause runs only between copies, never after the last one.
                delay(500)
            }
        }

        return allSuccess
    }

    /**
     * Print a Kitchen Order Ticket.
     */
    suspend fun printKot(orderData: Map<String, Any>): Boolean {
        // Kitchen tickets print once and get no stored store details, unlike receipts.
        val kotBytes = EscPosCommands.buildKot(orderData)
        return printRaw(kotBytes)
    }

    /**
     * Print a test page.
     */
    suspend fun testPrint(): Boolean {
        return printRaw(EscPosCommands.buildTestPage())
    }

    /**
     * Open the cash drawer.
     */
    suspend fun openCashDrawer(): Boolean {
        return printRaw(EscPosCommands.buildCashDrawerKick())
    }

    // ═════════════════════════════════════════════════════════════════════
    // Settings
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Update printer settings (auto-print, copies, store info).
     */
    fun updateSettings(settings: Map<String, Any>) {
        val editor = prefs.edit()
        // A non-Boolean autoPrint value is saved as false, not skipped.
        settings["autoPrint"]?.let { editor.putBoolean(KEY_AUTO_PRINT, it as? Boolean ?: false) }
        // Numbers may arrive as Int, Double or String. For example, 2.7 becomes 2, "abc" becomes
        // 1, 9 is clamped to 5 and 0 to 1.
        settings["printCopies"]?.let { raw ->
            val copies = when (raw) {
                is Int -> raw
                is Double -> raw.toInt()
                is String -> raw.toIntOrNull() ?: 1
                else -> 1
            }
            editor.putInt(KEY_PRINT_COPIES, copies.coerceIn(1, 5))
        }
        // A non-String store value is saved as "", which clears the stored field.
        settings["storeName"]?.let { editor.putString(KEY_STORE_NAME, it as? String ?: "") }
        settings["storeAddress"]?.let {
            editor.putString(KEY_STORE_ADDRESS, it as? String ?: "")
        }
        settings["storePhone"]?.let {
            editor.putString(KEY_STORE_PHONE, it as? String ?: "")
        }
        editor.apply()
        Log.i(TAG, "Settings updated: $settings")
    }

    /**
     * Get current printer settings.
     */
    fun getSettings(): Map<String, Any> {
        // Missing string settings read back as "", and copies default to 1.
        return mapOf(
            "autoPrint" to prefs.getBoolean(KEY_AUTO_PRINT, false),
            "printCopies" to prefs.getInt(KEY_PRINT_COPIES, 1),
            "storeName" to (prefs.getString(KEY_STORE_NAME, "") ?: ""),
            "storeAddress" to (prefs.getString(KEY_STORE_ADDRESS, "") ?: ""),
            "storePhone" to (prefs.getString(KEY_STORE_PHONE, "") ?: ""),
            "lastPrinterName" to (prefs.getString(KEY_LAST_PRINTER_NAME, "") ?: ""),
            "lastPrinterAddress" to (prefs.getString(KEY_LAST_PRINTER_ADDRESS, "") ?: ""),
            "lastPrinterType" to (prefs.getString(KEY_LAST_PRINTER_TYPE, "") ?: "")
        )
    }

    /**
     * Clean up all resources.
     */
    fun destroy() {
        // Drivers are closed before the scope is cancelled.
        disconnect()
        scope.cancel()
    }
}
