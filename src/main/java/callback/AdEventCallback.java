/*
 * Forwards a unified ad's video start event to Dart. onVideoPlayStart calls owner.sendAdEvent with
 * the stored adId and the event name.
 */
package callback;

import ad.view.NativeAdView;

import xyz.calretra.amps.ad.unified.inter.AMPSUnifiedVideoListener;

/**
 * A unified ad's media (video) events, sent to Dart through its view for adId; kind 12 is the
 * media view's listener.
 */
public final class AdEventCallback implements AMPSUnifiedVideoListener {

    public final int kind;

    public final NativeAdView owner;

    public final String adId;

    public AdEventCallback(int kind, NativeAdView owner, String adId) {
        this.kind = kind;
        this.owner = owner;
        this.adId = adId;
    }

    @Override
    public void onVideoPlayStart() {
        owner.sendAdEvent(adId, "onVideoPlayStart");
    }
}
