/*
 * Connects a Flutter engine and its activity to the shared ad bridge. Engine attach sets up the
 * "calretra_sdk" channel on AmpsPlugin.instance, ensures a FactoryHolder exists, and registers
 * five platform view types, each with its own AdViewFactory. Engine detach tears down only the
 * channel, and activity attach stores the activity weakly in ActivityHolder.
 */
package calretra.plugin

import ad.view.AdViewFactory
import ads.amps.bridge.AmpsPlugin
import ads.amps.bridge.FactoryHolder
import app.support.ActivityHolder
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import java.lang.ref.WeakReference

class CalretraPlugin : FlutterPlugin, ActivityAware {
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        //dart侧注册方法名和对应的处理类
        AmpsPlugin.instance.apply {
            // The channel lives on the singleton, so a repeated engine attach reuses it;
            // onDetachedFromEngine nulls it so a fresh one can be built.
            if (channel == null) {
                channel = MethodChannel(
                    flutterPluginBinding.binaryMessenger,
                    "calretra_sdk"
                ).also {
                    // Inside apply, this is AmpsPlugin.instance, so Dart calls on the channel are
                    // dispatched to it.
                    it.setMethodCallHandler(this)
                }
            }
        }

        // Lazily create the shared holder, double-checked on its class
        FactoryHolder::class.java.apply {
            if (FactoryHolder.instance == null) {
                synchronized(this) {
                    // Re-checked under the lock, so a thread that waited while another created the
                    // holder does not overwrite it.
                    if (FactoryHolder.instance == null) {
                        FactoryHolder.instance = FactoryHolder()
                    }
                }
            }
        }


        //dart侧注册方法名和对应的AdViewFactory类
        val platformViewRegistry = flutterPluginBinding.platformViewRegistry
        // Dart must use these exact view type strings; each factory gets a different integer, e.g.
        // splash passes 3 and banner 0.
        platformViewRegistry.registerViewFactory(
            "xyz.calretra.amps/splash_view_id",
            AdViewFactory(
                flutterPluginBinding.binaryMessenger,
                StandardMessageCodec.INSTANCE,
                3
            )
        )

        platformViewRegistry.registerViewFactory(
            "xyz.calretra.amps/native_view_id",
            AdViewFactory(
                flutterPluginBinding.binaryMessenger,
                StandardMessageCodec.INSTANCE,
                2
            )
        )

        platformViewRegistry.registerViewFactory(
            "xyz.calretra.amps/draw_view_id",
            AdViewFactory(
                flutterPluginBinding.binaryMessenger,
                StandardMessageCodec.INSTANCE,
                1
            )
        )

        platformViewRegistry.registerViewFactory(
            "xyz.calretra.amps/unified_view_id",
            AdViewFactory(
                flutterPluginBinding.binaryMessenger,
                StandardMessageCodec.INSTANCE,
                4)
        )
        platformViewRegistry.registerViewFactory(
            "xyz.calretra.amps/banner_view_id", AdViewFactory(
                flutterPluginBinding.binaryMessenger,
                StandardMessageCodec.INSTANCE,
                0
            )
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        AmpsPlugin.instance.apply {
            // The handler is cleared before the channel is dropped; FactoryHolder and the
            // registered view factories stay as they are.
            channel?.setMethodCallHandler(null)
            channel = null
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The weak reference keeps the holder from pinning the activity; a null activity stores
        // null.
        ActivityHolder.activityRef = binding.activity?.let {
            WeakReference(it)
        }
    }

    /**
     * Empty, so ActivityHolder.activityRef keeps the last attached activity until a later attach
     * replaces it.
     */
    override fun onDetachedFromActivity() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }
}
