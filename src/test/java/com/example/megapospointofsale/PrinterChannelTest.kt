/*
 * Robolectric tests that drive MainActivity's megapos.printer method channel through the engine's
 * DartMessenger, the way the Dart side would, and check the replies and the bytes that reach a
 * printer. Each test launches the activity with start, then sends calls through call, which idles
 * the main looper until a reply arrives. Wi-Fi output goes to a WifiPrinter on the loopback
 * address, and the tests read what it received back from a temporary file. Bluetooth and USB
 * output is read from Robolectric shadows. The last test calls EscPosCommands.buildReport
 * directly.
 */
package com.example.megapospointofsale

import android.Manifest
import android.bluetooth.BluetoothManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import com.example.megapospointofsale.printer.EscPosCommands
import escpos.WifiPrinter
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager
import java.io.File
import java.time.Duration
import java.util.UUID

/** Drives MainActivity's printer channel the way the Dart side does. */
@RunWith(RobolectricTestRunner::class)
class PrinterChannelTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var paperFile: File
    /**
     * Created with port 0, so connect addresses are built from getPort.
     */
    private lateinit var printer: WifiPrinter
    private val app get() = RuntimeEnvironment.getApplication()
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * The ten bytes openCashDrawer is expected to send, two five-character groups. The Bluetooth
     * and USB tests read exactly ten bytes back, and the Wi-Fi test matches them at the end of the
     * paper.
     */
    private val drawerKick = "\u001Bp\u0000\u0019x\u001Bp\u0001\u0019x"

    @Before fun listen() {
        paperFile = tmp.newFile()
        printer = WifiPrinter(0, paperFile)
    }

    @After fun stop() = printer.close()

    /**
     * Advances the main looper's virtual clock by ms and runs the tasks due in that span, such as
     * the delayed start-up reconnect.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Fails with the given label after ten seconds of wall-clock time. Each pass advances the
     * looper 50 ms and sleeps 5 ms of real time, so work on other threads can finish.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            idle(50)
            Thread.sleep(5)
        }
    }

    /** Launches the activity; by default lets the start-up reconnect (2 s) pass first. */
    private fun start(pastReconnect: Boolean = true) =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { if (pastReconnect) idle(2_100) }

    /**
     * Blocks until the reply callback has run. The returned reply carries either result or
     * errorCode for the caller to check.
     */
    private fun MainActivity.call(method: String, args: Any? = null): MethodChannel.Reply {
        var reply: MethodChannel.Reply? = null
        (flutterEngine.dartExecutor.binaryMessenger as DartMessenger)
            .invokeMethod("megapos.printer", method, args) { reply = it }
        waitFor(method) { reply != null }
        return reply!!
    }

    private fun MainActivity.status() = call("getPrinterStatus").result as Map<*, *>

    private fun MainActivity.connectWifi() =
        call("connectPrinter", mapOf("type" to "wifi", "address" to "127.0.0.1:${printer.getPort()}")).result

    /**
     * Rereads the whole file until it contains until. ISO-8859-1 maps each byte to one char, so
     * control bytes compare exactly.
     */
    private fun paper(until: String): String {
        var text = ""
        waitFor("paper") { text = paperFile.readText(Charsets.ISO_8859_1); text.contains(until) }
        return text
    }

    /**
     * One interface of the given class with a single bulk endpoint at 0x01, which is an OUT
     * endpoint because its direction bit is clear. The product name ends in the class number, so a
     * printer-class device is named Receipt 7.
     */
    private fun usbDevice(name: String, interfaceClass: Int): UsbDevice {
        val intf = UsbInterface(0, 0, null, interfaceClass, 1, 2)
        intf.setEndpoints(arrayOf(UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val config = UsbConfiguration(1, null, 0, 50).apply { setInterfaces(arrayOf(intf)) }
        return UsbDevice.Builder(name, 0x0416, 0x5011, 0, 0, 0, "Maker", "Receipt $interfaceClass", "1.0",
            arrayOf(config), null, false, false, false, false, false).build(IUsbSerialReader.Default())
    }

    @Test fun settingsPersistAcrossRestartWithCopiesKeptInOneToFive() {
        // Nine copies comes back as five, and zero sent as a double comes back as one, so
        // printCopies stays within 1 to 5. The second activity shows the settings outlive the
        // first.
        start().call("updatePrinterSettings", mapOf("printCopies" to 9, "storeName" to "Fish Bar", "autoPrint" to true))
        val next = start()
        val settings = next.call("getPrinterSettings").result as Map<*, *>
        assertEquals(listOf(5, "Fish Bar", true), listOf(settings["printCopies"], settings["storeName"], settings["autoPrint"]))
        next.call("updatePrinterSettings", mapOf("printCopies" to 0.0))
        assertEquals(1, (next.call("getPrinterSettings").result as Map<*, *>)["printCopies"])
    }

    @Test fun scanListsPairedBluetoothDevicesAndUsbPrintersOnly() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val bt = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(bt).setName("BT-58")
        shadowOf(adapter).setBondedDevices(setOf(bt))
        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        // The true flag grants permission. Only the printer-class device may be listed, after the
        // paired Bluetooth device.
        usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER), true)
        usb.addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_HID), true)
        assertEquals(listOf(
            mapOf("name" to "BT-58", "address" to "00:11:22:33:44:55", "type" to "bluetooth"),
            mapOf("name" to "Receipt 7", "address" to "/dev/bus/usb/001/002", "type" to "usb")
        ), start().call("scanPrinters").result)
    }

    @Test fun wifiPrinterGetsEveryCopyKitchenTicketTestPageRawBytesAndDrawerKick() {
        val a = start()
        // Two copies are asked for, so the COLLECTION header and the PAID line must each appear
        // exactly twice. Splitting on a string and taking the piece count minus one counts its
        // occurrences.
        a.call("updatePrinterSettings", mapOf("printCopies" to 2, "storeName" to "Fish Bar", "storePhone" to "0123 456"))
        assertEquals(true, a.connectWifi())
        val items = listOf(
            mapOf("name" to "Cod", "qty" to 1, "price" to 8.5, "modifiers" to listOf(mapOf("name" to "Peas", "price" to 1.5))),
            mapOf("name" to "Cola", "qty" to 2, "price" to 1.25))
        val order = mapOf("orderType" to "Collection", "orderId" to "42", "paymentMethod" to "Card", "total" to 12.5, "items" to items)
        // Each call must answer true. Because the calls are made in this order, the paper ends
        // with the raw bytes and then the drawer kick.
        for ((method, args) in listOf("printReceipt" to order, "printKot" to order, "testPrint" to null,
                "printRaw" to mapOf("data" to "RAW!".toByteArray()), "openCashDrawer" to null)) {
            assertEquals(method, true, a.call(method, args).result)
        }
        val text = paper(drawerKick)
        // Skips the raster command and its four header bytes. The slice after it must hold both
        // non-zero and non-0xFF bytes, so the image is neither blank nor solid.
        val itemRaster = text.substringAfter("\u001Dv0\u0000").drop(4).take(72 * 43)
        assertTrue(itemRaster.any { it != '\u0000' } && itemRaster.any { it != '\u00FF' })
        assertEquals(2, text.split(" COLLECTION ").size - 1)
        assertEquals(2, text.split("PAID: \u009C12.50").size - 1)
        assertTrue(text.contains("Fish Bar") && text.contains("0123 456"))
        assertTrue(text.contains("KITCHEN TICKET") && text.contains("[2]  Cola") && text.contains("+ Peas"))
        assertTrue(text.contains("Printer Test Page") && text.endsWith("RAW!$drawerKick"))
    }

    @Test fun savedPrinterIsReconnectedTwoSecondsAfterStart() {
        val a = start()
        a.connectWifi()
        // After a disconnect the printer is still saved. The new activity starts unconnected and
        // connects only once two seconds have passed on the looper.
        a.call("disconnectPrinter")
        assertEquals(false, a.status()["connected"])
        val b = start(pastReconnect = false)
        assertEquals(false, b.status()["connected"])
        idle(2_000)
        waitFor("reconnect") { b.status()["connected"] == true }
        assertEquals(listOf("wifi", "127.0.0.1:${printer.getPort()}"), listOf(b.status()["printerType"], b.status()["printerAddress"]))
    }

    @Test fun bluetoothPrinterGetsBytesOverRfcomm() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val a = start()
        assertEquals(true, a.call("connectPrinter", mapOf("type" to "bluetooth", "address" to "00:11:22:33:44:55")).result)
        assertEquals(true, a.call("openCashDrawer").result)
        // The RFCOMM socket for that device and UUID must begin with the ten drawer-kick bytes.
        val socket = adapter.getRemoteDevice("00:11:22:33:44:55")
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        assertArrayEquals(drawerKick.toByteArray(Charsets.ISO_8859_1), shadowOf(socket).outputStreamSink.readNBytes(10))
    }

    /**
     * Keeps the last connection opened in a companion field, so the test can read the bytes
     * written over it.
     */
    @Implements(UsbManager::class)
    class RecordingUsbManager : ShadowUsbManager() {
        @Implementation
        override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { opened = it }
        companion object { var opened: UsbDeviceConnection? = null }
    }

    @Config(shadows = [RecordingUsbManager::class])
    @Test fun usbPrinterNeedsPermissionThenGetsBytesOverBulkOut() {
        val a = start()
        val device = usbDevice("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER)
        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        val connect = mapOf("type" to "usb", "address" to "/dev/bus/usb/001/002")
        // Added first without permission, so the connect fails. Re-adding it with permission lets
        // the same connect succeed.
        usb.addOrUpdateUsbDevice(device, false)
        assertEquals(false, a.call("connectPrinter", connect).result)
        usb.addOrUpdateUsbDevice(device, true)
        assertEquals(true, a.call("connectPrinter", connect).result)
        assertEquals(true, a.call("openCashDrawer").result)
        assertArrayEquals(drawerKick.toByteArray(Charsets.ISO_8859_1),
            shadowOf(RecordingUsbManager.opened).outgoingDataStream.readNBytes(10))
    }

    @Test fun withNoPrinterEveryPrintAnswersFalseAndRawNeedsData() {
        val a = start()
        // The serial type fails to connect, so no printer is connected for the calls below.
        assertEquals(false, a.call("connectPrinter", mapOf("type" to "serial", "address" to "COM1")).result)
        for ((method, args) in listOf("printReceipt" to emptyMap<String, Any>(), "printKot" to emptyMap(), "testPrint" to null,
                "printRaw" to mapOf("data" to byteArrayOf(1)), "openCashDrawer" to null)) {
            assertEquals(method, false, a.call(method, args).result)
        }
        // A printRaw call with no data entry answers with an INVALID_ARGS error rather than false,
        // even with no printer.
        assertEquals("INVALID_ARGS", a.call("printRaw", emptyMap<String, Any>()).errorCode)
    }

    @Test fun bluetoothPermissionsAreRequestedAtStart() {
        val request = shadowOf(start()).lastRequestedPermission
        // Both Bluetooth permissions go in one request, code 1001, as soon as the activity starts.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), request.requestedPermissions.toList())
        assertEquals(1001, request.requestCode)
    }

    @Test fun reportTicketHasTitleDateRangeAlignedRowsAndCut() {
        val bytes = EscPosCommands.buildReport(mapOf("title" to "Z REPORT", "dateRange" to "01/05 - 07/05",
            "lines" to listOf(mapOf("label" to "Takings", "header" to true), mapOf("label" to "Cash", "value" to "12.50"))))
        val text = String(bytes, Charsets.ISO_8859_1)
        assertTrue(text.contains("Z REPORT") && text.contains("01/05 - 07/05") && text.contains("Takings"))
        // Label on the left and value on the right fill 48 columns: 4 + 39 + 5.
        assertTrue(text.contains("Cash" + " ".repeat(39) + "12.50\n"))
        assertTrue(text.endsWith("\n\n\n\n\n\u001DV\u0001"))
    }
}
