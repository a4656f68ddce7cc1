// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): the screen's
// size.
package xyz.calretra.common.v2.dev.info;

import android.content.Context;

public final class ScreenUtil {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
