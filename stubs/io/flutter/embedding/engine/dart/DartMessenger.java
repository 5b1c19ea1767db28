// Stand-in for the Flutter engine's messenger, through which a caller plays the Dart side: it
// sends method calls on a named channel and gets their replies, and listens on event channels.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class DartMessenger implements BinaryMessenger {
    private final Map<String, MessageHandler> handlers = new HashMap<>();
    private final Map<String, Consumer<Object>> listeners = new HashMap<>();

    @Override
    public void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, Object message) {
        Consumer<Object> listener = listeners.get(channel);
        if (listener != null) listener.accept(message);
    }

    /**
     * Dart side: calls a method on a method channel. The reply (a MethodChannel.Reply) reaches
     * onReply once the handler answers; a channel with no handler answers null at once.
     */
    public void invokeMethod(String channel, String method, Object arguments, Consumer<MethodChannel.Reply> onReply) {
        MessageHandler handler = handlers.get(channel);
        if (handler == null) {
            onReply.accept(null);
            return;
        }
        handler.onMessage(new MethodCall(method, arguments), answer -> onReply.accept((MethodChannel.Reply) answer));
    }

    /**
     * Dart side: listens on an event channel; events reach onEvent. Answers false when the
     * channel has no stream handler.
     */
    public boolean listen(String channel, Object arguments, Consumer<Object> onEvent) {
        MessageHandler handler = handlers.get(channel);
        if (handler == null) return false;
        listeners.put(channel, onEvent);
        handler.onMessage(new MethodCall("listen", arguments), answer -> { });
        return true;
    }

    /** Dart side: cancels the stream of an event channel. */
    public void cancel(String channel, Object arguments) {
        listeners.remove(channel);
        MessageHandler handler = handlers.get(channel);
        if (handler != null) handler.onMessage(new MethodCall("cancel", arguments), answer -> { });
    }
}
