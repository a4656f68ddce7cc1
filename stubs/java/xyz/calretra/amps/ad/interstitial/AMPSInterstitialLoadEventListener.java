// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): an interstitial
// ad's callbacks.
package xyz.calretra.amps.ad.interstitial;

import xyz.calretra.amps.common.AMPSError;

public interface AMPSInterstitialLoadEventListener {
    void onAmpsAdClicked();

    void onAmpsAdDismiss();

    void onAmpsAdFailed(AMPSError error);

    void onAmpsAdLoaded();

    void onAmpsAdShow();

    void onAmpsSkippedAd();

    void onAmpsVideoPlayEnd();

    void onAmpsVideoPlayStart();
}
