// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): native
// (express) ads: a load gives one ad at once.
package xyz.calretra.amps.ad.nativead;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import xyz.calretra.amps.ad.nativead.inter.AMPSNativeAdExpressInfo;
import xyz.calretra.amps.common.AMPSRequestParameters;

public class AMPSNativeAd {
    private final Activity activity;
    private final AMPSNativeLoadEventListener listener;

    public AMPSNativeAd(Activity activity, AMPSRequestParameters parameters,
            AMPSNativeLoadEventListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void loadAd() {
        List<AMPSNativeAdExpressInfo> ads = new ArrayList<>();
        ads.add(new AMPSNativeAdExpressInfo(activity));
        listener.onAmpsAdLoad(ads);
    }
}
