// Stand-in for the Flutter engine's messenger: channels hand messages to and from the Dart side.
// Messages travel as plain objects; the stand-in encodes nothing.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Receives a message that the Dart side sent on a channel, and answers it through reply. */
    interface MessageHandler {
        void onMessage(Object message, Reply reply);
    }

    interface Reply {
        void reply(Object answer);
    }

    /** Platform side: sets (or, with null, removes) the handler for messages from Dart. */
    void setMessageHandler(String channel, MessageHandler handler);

    /** Platform side: sends a message to the Dart side's listener on that channel. */
    void send(String channel, Object message);
}
