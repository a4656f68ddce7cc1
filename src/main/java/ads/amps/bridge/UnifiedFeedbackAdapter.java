package ads.amps.bridge;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import xyz.calretra.amps.ad.unified.inter.AMPSUnifiedNegativeFeedbackListener;

/**
 * Reports a complaint about a unified ad to Dart, with the ad's instance id and ad id.
 */
public final class UnifiedFeedbackAdapter implements AMPSUnifiedNegativeFeedbackListener {
    final public Object owner;
    final public Object adId;
    final public Object adInstanceId;
    final public int kind;

    public UnifiedFeedbackAdapter(final int kind, final Object owner, final Object adInstanceId, final Object adId) {
        this.kind = kind;
        this.owner = owner;
        this.adInstanceId = adInstanceId;
        this.adId = adId;
    }


    @Override
    public void onComplainSuccess() {
        // Here both fields must be Strings, or the casts throw ClassCastException.
        NativeAdRouter.notifyEvent((String) this.adInstanceId, "onComplainSuccess", MapsKt.mapOf(new Pair("adId", (String) this.adId)));
    }
}
