/*
 * Keeps rewarded video ads by instance id and sends their events to Dart. It reads the id from a
 * call's argument map and sends each event as a flat map, headed by that id, through the plugin's
 * dispatchCall.
 */
package ads.amps.bridge;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class RewardedVideoEventHub {
    final public ConcurrentHashMap instances = new ConcurrentHashMap<>();

    static public volatile RewardedVideoEventHub instance = new RewardedVideoEventHub();


    final static public String getAdInstanceId(MethodCall call) {
        Object arguments = call.arguments;
        Map map = arguments instanceof Map ? (Map) arguments : null;
        // A missing map, a missing entry or a non-String value all give null.
        arguments = map != null ? map.get("adInstanceId") : null;
        return arguments instanceof String ? (String) arguments : null;
    }

    final static public void sendEvent(String adInstanceId, String event, Object data) {
        final Map<String, Object> params = MapsKt.mutableMapOf(new Pair("adInstanceId", adInstanceId));

        if (data != null) {
            // Data entries sit beside adInstanceId, so a data key with that name overwrites the
            // id.
            params.putAll((Map) data);
        } else if (data != null) {
            params.put("data", data);
        }
        AmpsPlugin.Companion.getInstance().dispatchCall(params, event);
    }
}
