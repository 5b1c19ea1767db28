// Stand-in for Flutter's EventChannel: the Dart side's listen and cancel reach the StreamHandler,
// and what its EventSink emits is sent back to the Dart side's listener.
package io.flutter.plugin.common;

public class EventChannel {
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /** An error event as the Dart side receives it. */
    public static final class Error {
        public final String code;
        public final String message;
        public final Object details;

        Error(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            this.details = details;
        }
    }

    /** Sent to the Dart side when the stream ends. */
    public static final Object END_OF_STREAM = new Object();

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** The Dart side sends MethodCall "listen" or "cancel"; a listen is answered true. */
    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, new EventSink() {
                    public void success(Object event) {
                        messenger.send(name, event);
                    }

                    public void error(String code, String message, Object details) {
                        messenger.send(name, new Error(code, message, details));
                    }

                    public void endOfStream() {
                        messenger.send(name, END_OF_STREAM);
                    }
                });
            } else {
                handler.onCancel(call.arguments);
            }
            reply.reply(true);
        });
    }
}
