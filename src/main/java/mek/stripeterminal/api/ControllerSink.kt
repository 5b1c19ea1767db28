/*
 * Wraps an event sink so typed values pass through the given serializer before sending; errors and
 * end of stream pass straight through.
 */
package mek.stripeterminal.api

import io.flutter.plugin.common.EventChannel

class ControllerSink<T>(private val sink: EventChannel.EventSink, private val serializer: (T) -> Any?) {
    fun success(data: T) {
        sink.success(serializer.invoke(data))
    }

    fun error(code: String, message: String?, details: Any?) {
        sink.error(code, message, details)
    }

    fun endOfStream() {
        sink.endOfStream()
    }
}
