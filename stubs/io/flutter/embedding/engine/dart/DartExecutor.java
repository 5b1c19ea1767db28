// Stand-in for the Flutter engine's Dart executor: it runs no Dart, and offers the messenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public final class DartExecutor {
    private final DartMessenger messenger = new DartMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }
}
