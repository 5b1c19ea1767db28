// Stand-in for Flutter's MethodChannel: calls from the Dart side reach the handler, and its Result
// goes back as the reply.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** The Dart side sends a MethodCall; the reply is the Result object the handler answered. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null
                : (message, reply) -> handler.onMethodCall((MethodCall) message, new Result() {
                    public void success(Object result) {
                        reply.reply(new Reply(result, null, null, null, false));
                    }

                    public void error(String code, String message, Object details) {
                        reply.reply(new Reply(null, code, message, details, false));
                    }

                    public void notImplemented() {
                        reply.reply(new Reply(null, null, null, null, true));
                    }
                }));
    }

    /** What a method call answered: a result, an error or not implemented. */
    public static final class Reply {
        public final Object result;
        public final String errorCode;
        public final String errorMessage;
        public final Object errorDetails;
        public final boolean notImplemented;

        Reply(Object result, String errorCode, String errorMessage, Object errorDetails, boolean notImplemented) {
            this.result = result;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
            this.notImplemented = notImplemented;
        }

        @Override
        public String toString() {
            if (notImplemented) return "not implemented";
            if (errorCode != null) return "error " + errorCode + ": " + errorMessage;
            return String.valueOf(result);
        }
    }
}
