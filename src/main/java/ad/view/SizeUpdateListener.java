/*
 * Global-layout listener whose two branches differ only in the class the owner is cast to and the
 * event name sent. Each reads the width and height in pixels and converts them to dp with the
 * owner's context. It sends them in one map with the owner's ad id and instance id.
 */
package ad.view;

import android.view.View;
import android.view.ViewTreeObserver;

import ads.amps.bridge.AmpsPlugin;

import app.support.DensityUtils;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Reports a view's laid-out size in dp to AmpsPlugin; type 0 expects a DrawAdPlatformView owner,
 * any other type a NativeAdPlatformView.
 */
public final class SizeUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final int type;

    public final View view;

    public final Object owner;

    public SizeUpdateListener(View view, int type, Object owner) {
        this.type = type;
        this.view = view;
        this.owner = owner;
    }

    // Reports the view's size once it has been laid out, then stops listening.
    @Override
    public void onGlobalLayout() {
        switch (type) {
            case 0: {
                View view = this.view;
                int w = view.getWidth();
                int h = view.getHeight();
                // A layout pass can run before the view has real dimensions. While either side is
                // zero the listener stays registered, so a later pass can report the size.
                if (w > 0 && h > 0) {
                    // Sends width, height, adId and adInstanceId under the name Draw_SizeUpdate.
                    AmpsPlugin.Companion.getInstance().dispatchCall(MapsKt.mapOf(new Pair[]{new Pair("width", DensityUtils.pxToDp(w, ((DrawAdPlatformView) owner).getContext())), new Pair("height", DensityUtils.pxToDp(h, ((DrawAdPlatformView) owner).getContext())), new Pair("adId", ((DrawAdPlatformView) owner).getAdId()), new Pair("adInstanceId", ((DrawAdPlatformView) owner).getAdInstanceId())}), "Draw_SizeUpdate");
                    // The listener is removed only after a successful dispatch, so each
                    // registration reports at most once.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                return;
            }

            default: {
                View view = this.view;
                int w = view.getWidth();
                int h = view.getHeight();
                if (w > 0 && h > 0) {
                    // Same as the draw branch, but the owner is read as a NativeAdPlatformView and
                    // the event is named AMPSNative_SizeUpdate.
                    AmpsPlugin.Companion.getInstance().dispatchCall(MapsKt.mapOf(new Pair[]{new Pair("width", DensityUtils.pxToDp(w, ((NativeAdPlatformView) owner).getContext())), new Pair("height", DensityUtils.pxToDp(h, ((NativeAdPlatformView) owner).getContext())), new Pair("adId", ((NativeAdPlatformView) owner).getAdId()), new Pair("adInstanceId", ((NativeAdPlatformView) owner).getAdInstanceId())}), "AMPSNative_SizeUpdate");
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                return;
            }
        }
    }
}
