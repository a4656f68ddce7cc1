package ads.amps.bridge;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import app.support.ActivityHolder;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SplashManager {
    public static volatile SplashManager INSTANCE = new SplashManager();
    public final ConcurrentHashMap entries = new ConcurrentHashMap<>();

    /**
     * Removes the splash view for splashInstanceId from the current activity's content view. It does
     * nothing if there is no activity, no content view, or no view with that tag.
     */
    public static void removeSplashView(String splashInstanceId) {
        ViewGroup mainContainerLayout;
        Activity activity = ActivityHolder.getActivity();
        if (activity != null) {
            mainContainerLayout = activity.findViewById(android.R.id.content);
        } else {
            mainContainerLayout = null;
        }
        if (mainContainerLayout != null) {
            // Only the view tagged with this prefix plus splashInstanceId is matched, so splash
            // views for other instances stay in place.
            View view = mainContainerLayout.findViewWithTag("splash_main_container_tag_" + splashInstanceId);
            if (view != null) {
                mainContainerLayout.removeView(view);
            }
        }
    }

    /**
     * A Map in details is merged into the top-level arguments and can overwrite
     * "splashInstanceId". Any other non-null value goes under "data", and null adds nothing.
     */
    public static void reportEvent(String splashInstanceId, String eventName, Object details) {
        Map<String, Object> args = MapsKt.mutableMapOf(new Pair("splashInstanceId", splashInstanceId));
        if (details != null) {
            if (details instanceof Map) {
                args.putAll((Map) details);
            } else {
                args.put("data", details);
            }
        }
        AmpsPlugin.Companion.getInstance().dispatchCall(args, eventName);
    }
}
