/*
 * Binds reader discovery to a named Flutter event channel: each listen decodes the arguments and
 * hands a typed sink plus the options to the registered callback, while cancel forwards to the
 * cancel callback.
 */
package mek.stripeterminal.api

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

class DiscoverReadersControllerApi(binaryMessenger: BinaryMessenger) {

    private val channel = EventChannel(binaryMessenger, "StripeTerminalPlatform#discoverReaders")

    fun setHandler(onListen: (ControllerSink<List<ReaderApi>>, DiscoveryMethodApi, Boolean, String?) -> Unit, onCancel: () -> Unit) {
        channel.setStreamHandler(object: EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                val args = arguments as List<Any?>

                // Each emitted reader list goes out as a list of serialized readers.
                val controller = ControllerSink<List<ReaderApi>>(events) { data -> data.map { it.serialize() } }
                val discoveryMethod_ = args[0] as Int
                // The method arrives as an ordinal; an index outside the enum throws.
                val discoveryMethod = DiscoveryMethodApi.values()[discoveryMethod_]

                val simulated_ = args[1] as Boolean
                val locationCode_ = args[2] as String?

                onListen.invoke(controller, discoveryMethod, simulated_, locationCode_)
            }

            override fun onCancel(arguments: Any?) {
                onCancel.invoke()
            }
        })
    }

    /**
     * Clearing the handler stops the channel from routing further listens here.
     */
    fun removeHandler() {
        channel.setStreamHandler(null)
    }
}
