// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): unified
// (self-rendered) ads: a load gives one ad at once.
package xyz.calretra.amps.ad.unified;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import xyz.calretra.amps.ad.unified.inter.AMPSUnifiedNativeItem;
import xyz.calretra.amps.common.AMPSRequestParameters;

public class AMPSUnifiedNativeAd {
    private final AMPSUnifiedLoadEventListener listener;

    public AMPSUnifiedNativeAd(Activity activity, AMPSRequestParameters parameters,
            AMPSUnifiedLoadEventListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        List<AMPSUnifiedNativeItem> ads = new ArrayList<>();
        ads.add(new AMPSUnifiedNativeItem());
        listener.onAmpsAdLoad(ads);
    }
}
