package ads.amps.bridge;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import maps.MapBuilder;

import pairs.KeyValue;

import app.registry.ComponentFactory;

/**
 * Per-type event hub, whose instance is set lazily by ComponentFactory.getBridgeSingleton.
 */
public final class BannerEventHub {
    final static public ComponentFactory factory = new ComponentFactory(6);
    final public ConcurrentHashMap instances = new ConcurrentHashMap<>();

    static public volatile BannerEventHub instance;


    /**
     * Returns null unless the call arguments are a map whose adInstanceId entry is a String.
     */
    final static public String getAdInstanceId(MethodCall call) {
        Object arguments = call.arguments;
        Map map = arguments instanceof Map ? (Map) arguments : null;
        arguments = map != null ? map.get("adInstanceId") : null;
        return arguments instanceof String ? (String) arguments : null;
    }

    final static public void sendEvent(String adInstanceId, String event, Object data) {
        // A non-null data must be a Map. Its entries are merged at top level and can overwrite
        // adInstanceId.
        final Map<String, Object> params = MapBuilder.mutableMapOf(new KeyValue("adInstanceId", adInstanceId));

        if (data != null) {
            params.putAll((Map) data);
        } else if (data != null) {
            params.put("data", data);
        }
        EventBridge.factory.getInstance().emit(params, event);
    }
}
