// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): one unified ad,
// whose views the app lays out itself: its words, and the binding of those views. A click on a
// bound view reports it, the bound container coming on screen reports the exposure, and the media
// view (a plain box: there is no video) reports its start when shown.
package xyz.calretra.amps.ad.unified.inter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import xyz.calretra.amps.ad.StandInAd;
import xyz.calretra.amps.ad.unified.view.AMPSUnifiedMediaViewStub;

public class AMPSUnifiedNativeItem {
    private AMPSUnifiedAdEventListener eventListener;
    private boolean destroyed;

    public void setAdEventListener(AMPSUnifiedAdEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /** The stand-in takes no complaints, so it never calls this listener. */
    public void setNegativeFeedbackListener(AMPSUnifiedNegativeFeedbackListener feedbackListener) {
    }

    public boolean isValid() {
        return !destroyed;
    }

    public boolean isExpressAd() {
        return false;
    }

    public String getTitle() {
        return "Ad";
    }

    public String getDesc() {
        return "A stand-in ad";
    }

    public String getActionButtonText() {
        return "Open";
    }

    public void bindAdToRootContainer(Activity activity, ViewGroup container, List<View> clickableViews,
            List<View> creativeViews) {
        for (List<View> views : List.of(clickableViews, creativeViews)) {
            for (View view : views) {
                view.setOnClickListener(v -> eventListener.onADClicked());
            }
        }
        StandInAd.whenShown(container, eventListener::onADExposed);
    }

    public void bindAdToMediaView(Activity activity, AMPSUnifiedMediaViewStub mediaView,
            AMPSUnifiedVideoListener listener) {
        mediaView.setBackgroundColor(Color.DKGRAY);
        if (mediaView.isAttachedToWindow()) {
            listener.onVideoPlayStart();
        } else {
            StandInAd.whenShown(mediaView, listener::onVideoPlayStart);
        }
    }

    public void destroy() {
        destroyed = true;
    }
}
