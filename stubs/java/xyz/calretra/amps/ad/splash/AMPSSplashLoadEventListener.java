// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): a splash ad's
// callbacks.
package xyz.calretra.amps.ad.splash;

import xyz.calretra.amps.common.AMPSError;

public interface AMPSSplashLoadEventListener {
    void onAmpsAdClicked();

    void onAmpsAdDismiss();

    void onAmpsAdFailed(AMPSError error);

    void onAmpsAdLoaded();

    void onAmpsAdShow();
}
