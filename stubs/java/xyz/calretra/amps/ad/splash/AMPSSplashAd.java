// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): a splash ad,
// shown in the container that the app gives.
package xyz.calretra.amps.ad.splash;

import android.app.Activity;
import android.view.ViewGroup;

import xyz.calretra.amps.ad.StandInAd;
import xyz.calretra.amps.common.AMPSRequestParameters;

public class AMPSSplashAd extends StandInAd {
    public AMPSSplashAd(Activity activity, AMPSRequestParameters parameters,
            AMPSSplashLoadEventListener listener) {
        super(parameters, listener::onAmpsAdLoaded, listener::onAmpsAdShow, listener::onAmpsAdClicked,
                listener::onAmpsAdDismiss);
    }

    public void show(ViewGroup container) {
        showIn(container);
    }
}
