/*
 * Maps one interstitial ad's SDK callbacks, including video start, skip and end, to Interstitial_
 * events sent through InterstitialEventHub.sendEvent with the instance id. Only load failure sends
 * a payload, with a code and message; every other event carries just the id.
 */
package ads.amps.bridge;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import xyz.calretra.amps.ad.interstitial.AMPSInterstitialLoadEventListener;
import xyz.calretra.amps.common.AMPSError;

public final class InterstitialLoadListener implements AMPSInterstitialLoadEventListener {
    final public String adInstanceId;

    /**
     * hub is not stored, since sending goes through the static hub method.
     */
    public InterstitialLoadListener(InterstitialEventHub hub, String adInstanceId) {
        this.adInstanceId = adInstanceId;
    }


    @Override
    final public void onAmpsAdClicked() {
        InterstitialEventHub.sendEvent(this.adInstanceId, "Interstitial_onAdClicked", null);
    }

    @Override
    final public void onAmpsAdDismiss() {
        InterstitialEventHub.sendEvent(this.adInstanceId, "Interstitial_onAdClosed", null);
    }

    @Override
    final public void onAmpsAdFailed(AMPSError ampsError) {
        Object code;
        // A present code is parsed as a decimal int, so "3001" becomes 3001. With no error or no
        // code, -1 is sent, and the message is null when there is no error.
        if (ampsError != null && (code = ampsError.getCode()) != null) {
            code = Integer.parseInt((String) code);
        } else {
            code = -1;
        }
        InterstitialEventHub.sendEvent(this.adInstanceId, "Interstitial_onLoadFailure",
                MapsKt.mapOf(new Pair("code", code),
                        new Pair("message", ampsError != null ? ampsError.getMessage() : null)));
    }

    @Override
    final public void onAmpsAdLoaded() {
        // A load is reported as two events in this order, load success then render ok, so Dart
        // listeners for either event fire on the same SDK callback.
        InterstitialEventHub.sendEvent(this.adInstanceId, "Interstitial_onLoadSuccess", null);
        InterstitialEventHub.sendEvent(this.adInstanceId, "Interstitial_onRenderOk", null);
    }

    @Override
    final public void onAmpsAdShow() {
        InterstitialEventHub.sendEvent(this.adInstanceId, "Interstitial_onAdShow", null);
    }

    @Override
    final public void onAmpsSkippedAd() {
        // A skip is reported under the name Interstitial_onVideoSkipToEnd rather than a name built
        // from the callback.
        InterstitialEventHub.sendEvent(this.adInstanceId, "Interstitial_onVideoSkipToEnd", null);
    }

    @Override
    final public void onAmpsVideoPlayEnd() {
        InterstitialEventHub.sendEvent(this.adInstanceId, "Interstitial_onVideoPlayEnd", null);
    }

    @Override
    final public void onAmpsVideoPlayStart() {
        InterstitialEventHub.sendEvent(this.adInstanceId, "Interstitial_onVideoPlayStart", null);
    }
}
