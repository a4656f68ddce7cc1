/*
 * Relays one rewarded video ad's SDK callbacks, covering load, cache, show, click, reward,
 * completion and errors, as RewardedVideo_ events through RewardedVideoEventHub.sendEvent under
 * the instance id. Load failure, reward and video error carry payloads; the other callbacks send
 * only the id.
 */
package ads.amps.bridge;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import xyz.calretra.amps.ad.reward.AMPSRewardVideoLoadEventListener;
import xyz.calretra.amps.common.AMPSError;

public final class RewardedVideoLoadListener implements AMPSRewardVideoLoadEventListener {
    final public String adInstanceId;

    /**
     * hub is not kept, since all sending is static.
     */
    public RewardedVideoLoadListener(RewardedVideoEventHub hub, String adInstanceId) {
        this.adInstanceId = adInstanceId;
    }


    @Override
    final public void onAmpsAdCached() {
        RewardedVideoEventHub.sendEvent(this.adInstanceId, "RewardedVideo_onAdCached", null);
    }

    @Override
    final public void onAmpsAdDismiss() {
        RewardedVideoEventHub.sendEvent(this.adInstanceId, "RewardedVideo_onAdClosed", null);
    }

    @Override
    final public void onAmpsAdFailed(AMPSError ampsError) {
        Object code;
        // A present code is parsed as a decimal int, so "4002" is sent as 4002. A missing error or
        // code gives -1.
        if (ampsError != null && (code = ampsError.getCode()) != null) {
            code = Integer.parseInt((String) code);
        } else {
            code = -1;
        }
        RewardedVideoEventHub.sendEvent(this.adInstanceId, "RewardedVideo_onLoadFailure",
                MapsKt.mapOf(new Pair("code", code),
                        new Pair("message", ampsError != null ? ampsError.getMessage() : null)));
    }

    @Override
    final public void onAmpsAdLoad() {
        // The SDK's onAmpsAdLoad is reported as onLoadSuccess, and the cache callback has its own
        // onAdCached event.
        RewardedVideoEventHub.sendEvent(this.adInstanceId, "RewardedVideo_onLoadSuccess", null);
    }

    @Override
    final public void onAmpsAdRewardArrived(boolean isRewardValid, int rewardType, Map extraInfo) {
        // The reward payload holds the SDK's validity flag, type and extra map as given; extraInfo
        // may be null and is still put in the map.
        RewardedVideoEventHub.sendEvent(this.adInstanceId, "RewardedVideo_onAdReward",
                MapsKt.mapOf(new Pair("isRewardValid", isRewardValid),
                        new Pair("rewardType", rewardType),
                        new Pair("extraInfo", extraInfo)));
    }

    @Override
    final public void onAmpsAdShow() {
        RewardedVideoEventHub.sendEvent(this.adInstanceId, "RewardedVideo_onAdShow", null);
    }

    @Override
    final public void onAmpsAdVideoClick() {
        // Video clicks are reported under the general onAdClicked name.
        RewardedVideoEventHub.sendEvent(this.adInstanceId, "RewardedVideo_onAdClicked", null);
    }

    @Override
    final public void onAmpsAdVideoComplete() {
        RewardedVideoEventHub.sendEvent(this.adInstanceId, "RewardedVideo_onVideoPlayEnd", null);
    }

    @Override
    final public void onAmpsAdVideoError() {
        // The SDK passes no details here, so a fixed code of -1 and a fixed message are sent. This
        // matches the -1 used for failures that have no code.
        RewardedVideoEventHub.sendEvent(this.adInstanceId, "RewardedVideo_onVideoPlayError",
                MapsKt.mapOf(new Pair("code", -1),
                        new Pair("message", "video play error")));
    }
}
