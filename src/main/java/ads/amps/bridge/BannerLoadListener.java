/*
 * Turns one banner ad's SDK callbacks into named events sent through BannerEventHub.sendEvent,
 * each tagged with the instance id given at construction. Only the load failure carries a payload,
 * holding the error code and message; the other events send the id alone.
 */
package ads.amps.bridge;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import xyz.calretra.amps.ad.banner.AMPSBannerLoadEventListener;
import xyz.calretra.amps.common.AMPSError;

public final class BannerLoadListener implements AMPSBannerLoadEventListener {
    final public String adInstanceId;

    /**
     * owner is not kept, because sending goes through the hub's static method.
     */
    public BannerLoadListener(BannerEventHub owner, String adInstanceId) {
        this.adInstanceId = adInstanceId;
    }


    @Override
    public final void onAmpsAdClicked() {
        BannerEventHub.sendEvent(this.adInstanceId, "Banner_onAdClicked", null);
    }

    @Override
    public final void onAmpsAdDismiss() {
        BannerEventHub.sendEvent(this.adInstanceId, "Banner_onAdClosed", null);
    }

    @Override
    public final void onAmpsAdFailed(AMPSError ampsError) {
        Object code;
        // The SDK code is parsed as a decimal int, so "2001" is sent as 2001. With no error or no
        // code, -1 is sent instead, and the message may be null.
        if (ampsError != null && (code = ampsError.getCode()) != null) {
            code = Integer.parseInt((String) code);
        } else {
            code = -1;
        }
        BannerEventHub.sendEvent(this.adInstanceId, "Banner_onLoadFailure",
                MapsKt.mapOf(new Pair("code", code),
                        new Pair("message", ampsError != null ? ampsError.getMessage() : null)));
    }

    @Override
    public final void onAmpsAdLoaded() {
        BannerEventHub.sendEvent(this.adInstanceId, "Banner_onLoadSuccess", null);
    }

    @Override
    public final void onAmpsAdShow() {
        BannerEventHub.sendEvent(this.adInstanceId, "Banner_onAdShow", null);
    }
}
