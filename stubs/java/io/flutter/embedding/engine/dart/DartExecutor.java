// Stand-in for the Flutter engine's Dart executor. No Dart runs here: the handlers that the app
// registers are kept by channel name for whoever plays the Dart side, and what the app sends to
// Dart goes to toDart.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import io.flutter.plugin.common.BinaryMessenger;

public final class DartExecutor implements BinaryMessenger {
    public final Map<String, Object> handlers = new HashMap<>();
    /**
     * Drops every message until it is replaced.
     */
    public BiConsumer<String, Object> toDart = (channel, message) -> { };

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, Object message) {
        toDart.accept(channel, message);
    }
}
