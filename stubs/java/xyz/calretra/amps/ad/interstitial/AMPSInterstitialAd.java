// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): an interstitial
// ad, shown over the activity's content.
package xyz.calretra.amps.ad.interstitial;

import android.app.Activity;

import xyz.calretra.amps.ad.StandInAd;
import xyz.calretra.amps.common.AMPSRequestParameters;

public class AMPSInterstitialAd extends StandInAd {
    public AMPSInterstitialAd(Activity activity, AMPSRequestParameters parameters,
            AMPSInterstitialLoadEventListener listener) {
        super(parameters, listener::onAmpsAdLoaded, listener::onAmpsAdShow, listener::onAmpsAdClicked,
                listener::onAmpsAdDismiss);
    }

    public void show(Activity activity) {
        showIn(content(activity));
    }
}
