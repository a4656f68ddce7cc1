/*
 * Keeps banner ads by instance id and sends banner events to Dart. getAdInstanceId reads the id
 * from a method call's argument map. sendEvent builds a flat map that starts with that id and
 * passes it, with the event name, to the plugin's dispatchCall.
 */
package ads.amps.bridge;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Per-type event hub, with its live ads by instance id.
 */
public final class BannerEventHub {
    final public ConcurrentHashMap instances = new ConcurrentHashMap<>();

    static public volatile BannerEventHub instance = new BannerEventHub();


    final static public String getAdInstanceId(MethodCall call) {
        Object arguments = call.arguments;
        Map map = arguments instanceof Map ? (Map) arguments : null;
        // Returns null when the arguments are not a map, or when the entry is missing or not a
        // String; for example {adInstanceId: 7} gives null.
        arguments = map != null ? map.get("adInstanceId") : null;
        return arguments instanceof String ? (String) arguments : null;
    }

    final static public void sendEvent(String adInstanceId, String event, Object data) {
        final Map<String, Object> params = MapsKt.mutableMapOf(new Pair("adInstanceId", adInstanceId));

        if (data != null) {
            // Data entries are merged at the top level beside adInstanceId, so a data key named
            // adInstanceId would replace the id.
            params.putAll((Map) data);
        } else if (data != null) {
            params.put("data", data);
        }
        AmpsPlugin.Companion.getInstance().dispatchCall(params, event);
    }
}
