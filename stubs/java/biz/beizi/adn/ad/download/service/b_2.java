// Stand-in for the ad SDK's receiver helper (not served by any registry): on API 33 and later a
// receiver has to say whether other apps may reach it, and Bluetooth broadcasts come from the system.
package biz.beizi.adn.ad.download.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public final class b_2 {
    private b_2() {
    }

    public static void n(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }
}
