// Stand-in for the Flutter engine's messenger (not served by any registry): channels register their
// handlers here by name, and what the app sends to Dart goes to send.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);

    /** A method call (MethodCall) or an event (EventChannel) that the app sends to the Dart side. */
    void send(String channel, Object message);
}
