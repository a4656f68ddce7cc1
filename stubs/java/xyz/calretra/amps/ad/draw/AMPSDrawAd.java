// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): draw (video
// feed) ads: a load gives one ad at once.
package xyz.calretra.amps.ad.draw;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import xyz.calretra.amps.ad.draw.inter.AMPSDrawAdExpressInfo;
import xyz.calretra.amps.common.AMPSRequestParameters;

public class AMPSDrawAd {
    private final Activity activity;
    private final AMPSDrawLoadEventListener listener;

    public AMPSDrawAd(Activity activity, AMPSRequestParameters parameters,
            AMPSDrawLoadEventListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void loadAd() {
        List<AMPSDrawAdExpressInfo> ads = new ArrayList<>();
        ads.add(new AMPSDrawAdExpressInfo(activity));
        listener.onAmpsAdLoad(ads);
    }
}
