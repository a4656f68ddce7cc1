package ads.amps.bridge;

import androidx.camera.core.DynamicRange;
import androidx.camera.core.processing.DefaultSurfaceProcessor;
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.Map;

import maps.MapBuilder;

import pairs.KeyValue;

import xyz.calretra.amps.ad.unified.inter.AMPSUnifiedNegativeFeedbackListener;

/**
 * Serves two roles. kind picks the surface processor the future resolver delegates to, while
 * onComplainSuccess reads the same fields as ad ids.
 */
public final class UnifiedFeedbackAdapter implements
        AMPSUnifiedNegativeFeedbackListener, CallbackToFutureAdapter.Resolver {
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
    final public Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        // For the resolver, adInstanceId must hold a DynamicRange and adId a Map. Any kind other
        // than 1 goes to DualSurfaceProcessor.
        switch (this.kind) {
            case 1: {
                return DefaultSurfaceProcessor.i((DefaultSurfaceProcessor) this.owner, (DynamicRange) this.adInstanceId, (Map) this.adId, completer);
            }
            default:
                return DualSurfaceProcessor.i((DualSurfaceProcessor) this.owner, (DynamicRange) this.adInstanceId, (Map) this.adId, completer);
        }
    }

    @Override
    public void onComplainSuccess() {
        // Here both fields must be Strings, or the casts throw ClassCastException.
        ActiveSession.notifyEvent((String) this.adInstanceId, "onComplainSuccess", MapBuilder.mapOf(new KeyValue("adId", (String) this.adId)));
    }
}
