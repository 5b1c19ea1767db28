/*
 * Bridges the Flutter UI to the native printer layer. One method channel receives calls from Dart,
 * sends each one by name to PrinterManager, and answers through the call's result object.
 * Settings, status and disconnect calls answer inline. Scan, connect, print and drawer calls run
 * in a main-thread coroutine scope and turn exceptions into channel errors with a code for each
 * operation. PrinterManager is created in configureFlutterEngine, so that method must run before
 * any handler or onDestroy uses it; it also schedules a delayed auto-reconnect and requests
 * Bluetooth permissions.
 */
package com.example.megapospointofsale

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.example.megapospointofsale.printer.PrinterManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : FlutterActivity() {

    companion object {
        /**
         * The Dart side must open a MethodChannel with exactly this name, or its calls never reach
         * the handler below.
         */
        private const val PRINTER_CHANNEL    = "megapos.printer"
        /**
         * Request code passed to requestPermissions, which identifies this request in the
         * permission result callback.
         */
        private const val BT_PERMISSION_REQUEST = 1001
        private const val TAG = "MainActivity"
    }

    /**
     * Assigned in configureFlutterEngine. Reading it before that throws
     * UninitializedPropertyAccessException, including in onDestroy.
     */
    internal lateinit var printerManager: PrinterManager

    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the others. The Main
     * dispatcher runs launched bodies on the platform thread unless they switch context, so result
     * callbacks happen there.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        printerManager = PrinterManager(this)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger,
            PRINTER_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {

                    // ── Printer Settings ───────────────────────────────────
                    "getPrinterSettings" -> result.success(printerManager.getSettings())

                    "updatePrinterSettings" -> {
                        // Arguments that are null or not a map become an empty map, and the call
                        // still answers true whatever updateSettings did with them.
                        @Suppress("UNCHECKED_CAST")
                        val map = call.arguments as? Map<String, Any> ?: emptyMap()
                        printerManager.updateSettings(map)
                        result.success(true)
                    }

                    // ── Discovery ──────────────────────────────────────────
                    "scanPrinters" -> {
                        scope.launch {
                            try {
                                // Only the scan is moved to the IO dispatcher. Its result then
                                // comes back to the main thread before result.success is called.
                                val devices = withContext(Dispatchers.IO) {
                                    printerManager.scanPrinters()
                                }
                                result.success(devices)
                            } catch (e: Exception) {
                                result.error("SCAN_ERROR", e.message, null)
                            }
                        }
                    }

                    // ── Connection ─────────────────────────────────────────
                    "connectPrinter" -> {
                        // A missing address becomes an empty string, and a missing type falls back
                        // to "bluetooth". Both are passed to connect as they are.
                        val address = call.argument<String>("address") ?: ""
                        val type    = call.argument<String>("type") ?: "bluetooth"
                        scope.launch {
                            try {
                                // There is no withContext here, so connect starts on the main
                                // thread, like the print and drawer calls below.
                                result.success(printerManager.connect(address, type))
                            } catch (e: Exception) {
                                result.error("CONNECT_ERROR", e.message, null)
                            }
                        }
                    }

                    "disconnectPrinter" -> {
                        printerManager.disconnect()
                        result.success(true)
                    }

                    "getPrinterStatus" -> result.success(printerManager.getStatus())

                    // ── Printing ───────────────────────────────────────────
                    "testPrint" -> {
                        scope.launch {
                            try {
                                result.success(printerManager.testPrint())
                            } catch (e: Exception) {
                                result.error("PRINT_ERROR", e.message, null)
                            }
                        }
                    }

                    "printReceipt" -> {
                        @Suppress("UNCHECKED_CAST")
                        val data = call.arguments as? Map<String, Any> ?: emptyMap()
                        scope.launch {
                            try {
                                result.success(printerManager.printReceipt(data))
                            } catch (e: Exception) {
                                result.error("PRINT_ERROR", e.message, null)
                            }
                        }
                    }

                    "printKot" -> {
                        @Suppress("UNCHECKED_CAST")
                        val data = call.arguments as? Map<String, Any> ?: emptyMap()
                        scope.launch {
                            try {
                                result.success(printerManager.printKot(data))
                            } catch (e: Exception) {
                                result.error("PRINT_ERROR", e.message, null)
                            }
                        }
                    }

                    "printRaw" -> {
                        // Dart Uint8List values arrive as ByteArray through the standard codec.
                        // Any other type or a missing key gives null here.
                        val bytes = call.argument<ByteArray>("data")
                        if (bytes == null) {
                            result.error("INVALID_ARGS", "Missing 'data' argument", null)
                            // Leaves only the handler lambda, so no coroutine is launched and the
                            // call has already been answered with INVALID_ARGS.
                            return@setMethodCallHandler
                        }
                        scope.launch {
                            try {
                                result.success(printerManager.printRaw(bytes))
                            } catch (e: Exception) {
                                result.error("PRINT_ERROR", e.message, null)
                            }
                        }
                    }

                    "openCashDrawer" -> {
                        scope.launch {
                            try {
                                result.success(printerManager.openCashDrawer())
                            } catch (e: Exception) {
                                result.error("DRAWER_ERROR", e.message, null)
                            }
                        }
                    }

                    else -> result.notImplemented()
                }
            }

        // Auto-reconnect in the background after startup
        scope.launch {
            // Waits 2000 ms after engine setup before the first reconnect attempt. The wait
            // suspends the coroutine and does not block the main thread.
            delay(2_000)
            try {
                printerManager.autoReconnect()
            } catch (e: Exception) {
                // No Dart call is waiting on this attempt, so a failure is only logged.
                Log.e(TAG, "Auto-reconnect failed: ${e.message}")
            }
        }

        // Request Bluetooth permissions
        requestBluetoothPermissions()
    }

    private fun requestBluetoothPermissions() {
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions only from Android 12 (API
        // 31). Below that level nothing is requested.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            val perms = arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
            )
            // Keeps only the permissions not yet granted. If both are granted, the list is empty
            // and no dialog is shown.
            val toRequest = perms.filter {
                ContextCompat.checkSelfPermission(this, it) !=
                        PackageManager.PERMISSION_GRANTED
            }
            if (toRequest.isNotEmpty()) {
                ActivityCompat.requestPermissions(this, toRequest.toTypedArray(),
                    BT_PERMISSION_REQUEST)
            }
        }
    }

    override fun onDestroy() {
        // Releases printer resources first. Cancelling the scope next stops pending coroutines at
        // their next suspension point, before the activity finishes tearing down.
        printerManager.destroy()
        scope.cancel()
        super.onDestroy()
    }
}
