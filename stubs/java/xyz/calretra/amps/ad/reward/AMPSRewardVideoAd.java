// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): a rewarded
// video ad, shown over the activity's content. It has no video: it is ready (cached) once loaded,
// and closing it ends the video and earns the reward.
package xyz.calretra.amps.ad.reward;

import android.app.Activity;

import java.util.HashMap;

import xyz.calretra.amps.ad.StandInAd;
import xyz.calretra.amps.common.AMPSRequestParameters;

public class AMPSRewardVideoAd extends StandInAd {
    public AMPSRewardVideoAd(Activity activity, AMPSRequestParameters parameters,
            AMPSRewardVideoLoadEventListener listener) {
        super(parameters, () -> {
            listener.onAmpsAdLoad();
            listener.onAmpsAdCached();
        }, listener::onAmpsAdShow, listener::onAmpsAdVideoClick, () -> {
            listener.onAmpsAdVideoComplete();
            listener.onAmpsAdRewardArrived(true, 0, new HashMap<>());
            listener.onAmpsAdDismiss();
        });
    }

    public void show(Activity activity) {
        showIn(content(activity));
    }
}
