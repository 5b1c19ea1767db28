/*
 * Plays the Dart side through the stub DartMessenger to check that DiscoverReadersControllerApi
 * decodes listen arguments (method ordinal, simulated flag, location) before calling its handler,
 * serializes emitted readers into lists, forwards cancel, and stops answering after removeHandler.
 */
package mek.stripeterminal.api

import io.flutter.embedding.engine.dart.DartMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DiscoverReadersControllerApiTest {
    private val channel = "StripeTerminalPlatform#discoverReaders"
    private val dart = DartMessenger()
    private val api = DiscoverReadersControllerApi(dart)
    private val calls = mutableListOf<Any?>()

    init {
        // Each listen records its decoded arguments, then emits one simulated reader that echoes
        // the simulated flag and location, so serialization can be checked against the inputs.
        api.setHandler({ sink, method, simulated, location ->
            calls.add(listOf(method, simulated, location))
            sink.success(listOf(ReaderApi(DeviceTypeApi.WISE_PAD3, simulated, "SN1", null, location)))
        }, { calls.add("cancel") })
    }

    @Test
    fun listenDecodesArgumentsAndSendsReadersSerialized() {
        val events = mutableListOf<Any?>()
        assertTrue(dart.listen(channel, listOf(2, true, "loc_1")) { events += it })
        assertEquals(listOf(listOf(DiscoveryMethodApi.INTERNET, true, "loc_1")), calls)
        // The device type goes out as its ordinal and the reader as a positional list.
        assertEquals(listOf(listOf(listOf(DeviceTypeApi.WISE_PAD3.ordinal, true, "SN1", null, "loc_1"))), events)

        dart.cancel(channel, null)
        assertEquals("cancel", calls.last())

        api.removeHandler()
        // With no handler, listen answers false and nothing is recorded, so calls keeps only the
        // listen entry and "cancel".
        assertFalse(dart.listen(channel, listOf(0, false, null)) { events += it })
        assertEquals(2, calls.size)
    }

    @Test(expected = ArrayIndexOutOfBoundsException::class)
    fun badMethodOrdinalThrows() {
        // Ordinal values().size is one past the last DiscoveryMethodApi constant.
        dart.listen(channel, listOf(DiscoveryMethodApi.values().size, false, null)) { }
    }
}
