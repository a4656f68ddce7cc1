// Stand-in for the Flutter engine: a Dart executor (the messenger), the platform views and the
// plug-ins added to it, which are attached to the engine and to its activity as the real engine does.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
    private final Plugins plugins;

    public FlutterEngine(Context context) {
        plugins = new Plugins(context.getApplicationContext(),
                context instanceof Activity ? (Activity) context : null);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
        return platformViewRegistry;
    }

    public Plugins getPlugins() {
        return plugins;
    }

    public void destroy() {
        // Only detaches the plug-ins; nothing else is released.
        plugins.removeAll();
    }

    public final class Plugins {
        private final List<FlutterPlugin> added = new ArrayList<>();
        private final FlutterPlugin.FlutterPluginBinding binding;
        private final Activity activity;

        Plugins(Context applicationContext, Activity activity) {
            this.binding = new FlutterPlugin.FlutterPluginBinding(applicationContext, dartExecutor, platformViewRegistry);
            this.activity = activity;
        }

        public void add(FlutterPlugin plugin) {
            // A plug-in added twice is attached twice here, while Flutter's registry skips a
            // plug-in class it already has.
            added.add(plugin);
            plugin.onAttachedToEngine(binding);
            if (activity != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(new ActivityPluginBinding(activity));
            }
        }

        void removeAll() {
            for (FlutterPlugin plugin : added) {
                if (activity != null && plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onDetachedFromActivity();
                }
                plugin.onDetachedFromEngine(binding);
            }
            added.clear();
        }
    }
}
