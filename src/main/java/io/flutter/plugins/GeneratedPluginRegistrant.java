/*
 * Each call adds a new CalretraPlugin to the given engine; no other plug-in is registered here.
 */
package io.flutter.plugins;

import calretra.plugin.CalretraPlugin;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plug-ins with the engine, as Flutter's tooling generates this class.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new CalretraPlugin());
    }
}
