// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): a rewarded
// video ad's callbacks.
package xyz.calretra.amps.ad.reward;

import java.util.Map;

import xyz.calretra.amps.common.AMPSError;

public interface AMPSRewardVideoLoadEventListener {
    void onAmpsAdCached();

    void onAmpsAdDismiss();

    void onAmpsAdFailed(AMPSError error);

    void onAmpsAdLoad();

    void onAmpsAdRewardArrived(boolean isRewardValid, int rewardType, Map extraInfo);

    void onAmpsAdShow();

    void onAmpsAdVideoClick();

    void onAmpsAdVideoComplete();

    void onAmpsAdVideoError();
}
