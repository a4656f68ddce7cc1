/*
 * Forwards one draw ad's video playback callbacks to DrawAdRouter.dispatchEvent, passing the
 * router, the instance id and an event map. Every map starts with the ad id, so each event names
 * both the instance and the ad within it. Progress and error callbacks add their numeric values
 * next to it.
 */
package ads.amps.bridge;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import xyz.calretra.amps.ad.draw.adapter.AMPSDrawAdVideoListener;

/**
 * The class extends the SDK listener rather than implementing it, so only the callbacks overridden
 * here send events from this class.
 */
public final class DrawVideoListener extends AMPSDrawAdVideoListener {
    final public DrawAdRouter router;
    final public String adInstanceId;
    final public String adId;

    public DrawVideoListener(DrawAdRouter router, String adInstanceId, String adId) {
        this.router = router;
        this.adInstanceId = adInstanceId;
        this.adId = adId;
    }


    @Override
    final public void onProgressUpdate(long current, long duration) {
        // Position and length are passed as raw longs, in whatever unit the SDK reports them.
        DrawAdRouter.dispatchEvent(this.router, this.adInstanceId, "Draw_onProgressUpdate",
                MapsKt.mapOf(new Pair("adId", this.adId),
                        new Pair("current", current),
                        new Pair("duration", duration)));
    }

    @Override
    final public void onVideoAdComplete() {
        DrawAdRouter.dispatchEvent(this.router, this.adInstanceId, "Draw_onVideoAdComplete",
                MapsKt.mapOf(new Pair("adId", this.adId)));
    }

    @Override
    final public void onVideoAdContinuePlay() {
        DrawAdRouter.dispatchEvent(this.router, this.adInstanceId, "Draw_onVideoAdContinuePlay",
                MapsKt.mapOf(new Pair("adId", this.adId)));
    }

    @Override
    final public void onVideoAdPaused() {
        DrawAdRouter.dispatchEvent(this.router, this.adInstanceId, "Draw_onVideoAdPaused",
                MapsKt.mapOf(new Pair("adId", this.adId)));
    }

    @Override
    final public void onVideoAdStartPlay() {
        // The SDK's start-play callback is reported as Draw_onVideoPlayStart, a name that does not
        // follow the method name.
        DrawAdRouter.dispatchEvent(this.router, this.adInstanceId, "Draw_onVideoPlayStart",
                MapsKt.mapOf(new Pair("adId", this.adId)));
    }

    @Override
    final public void onVideoError(int code, int extraCode) {
        // Both SDK error ints are passed on unchanged, next to the ad id, with no mapping to a
        // message.
        DrawAdRouter.dispatchEvent(this.router, this.adInstanceId, "Draw_onVideoError",
                MapsKt.mapOf(new Pair("adId", this.adId),
                        new Pair("code", code),
                        new Pair("extraCode", extraCode)));
    }

    @Override
    final public void onVideoLoad() {
        DrawAdRouter.dispatchEvent(this.router, this.adInstanceId, "Draw_onVideoLoad",
                MapsKt.mapOf(new Pair("adId", this.adId)));
    }
}
