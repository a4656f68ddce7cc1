/*
 * Deferred task that, for type 0, binds a native ad item to a media view stub on an activity,
 * passing an AdEventCallback built with code 12, the owning NativeAdView and the ad id.
 */
package ad.view;

import android.app.Activity;

import callback.AdEventCallback;

import xyz.calretra.amps.ad.unified.inter.AMPSUnifiedNativeItem;
import xyz.calretra.amps.ad.unified.view.AMPSUnifiedMediaViewStub;

/**
 * Runs a deferred call chosen by type; what each Object field holds depends on that type.
 */
public final class AdTaskRunnable implements Runnable {

    public final Object target;

    public final Object activity, view;

    public final Object owner;

    public final Object adId;

    public final int type;

    public AdTaskRunnable(Object target, Object activity, Object view, Object owner, Object adId, int type) {
        this.type = type;
        this.target = target;
        this.activity = activity;
        this.view = view;
        this.owner = owner;
        this.adId = adId;
    }

    @Override
    public void run() {
        // Any type other than 0 matches no case, so run returns without doing anything.
        switch (type) {
            case 0:
                // The casts assume the type-0 layout: target is the native item, activity an
                // Activity, view the media stub, owner a NativeAdView and adId a String. Any
                // mismatch throws ClassCastException.
                final AdEventCallback event = new AdEventCallback(12, ((NativeAdView) owner), (String) adId);
                ((AMPSUnifiedNativeItem) target).bindAdToMediaView((Activity) activity, (AMPSUnifiedMediaViewStub) view, event);
                return;
        }
    }
}
