// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): a banner ad's
// callbacks.
package xyz.calretra.amps.ad.banner;

import xyz.calretra.amps.common.AMPSError;

public interface AMPSBannerLoadEventListener {
    void onAmpsAdClicked();

    void onAmpsAdDismiss();

    void onAmpsAdFailed(AMPSError error);

    void onAmpsAdLoaded();

    void onAmpsAdShow();
}
