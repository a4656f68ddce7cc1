// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): one draw ad:
// render makes its plain view, whose video (it has none) starts when it is shown.
package xyz.calretra.amps.ad.draw.inter;

import android.content.Context;
import android.view.View;

import xyz.calretra.amps.ad.StandInAd;
import xyz.calretra.amps.ad.draw.adapter.AMPSDrawAdExpressListener;
import xyz.calretra.amps.ad.draw.adapter.AMPSDrawAdVideoListener;

public class AMPSDrawAdExpressInfo {
    private final Context context;
    private AMPSDrawAdExpressListener listener;
    private AMPSDrawAdVideoListener videoListener;
    private View view;

    public AMPSDrawAdExpressInfo(Context context) {
        this.context = context;
    }

    public void setAMPSDrawAdExpressListener(AMPSDrawAdExpressListener listener) {
        this.listener = listener;
    }

    public void setAMPSDrawAdVideoListener(AMPSDrawAdVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public void render() {
        view = StandInAd.plainView(context, () -> {
            listener.onAdShow();
            if (videoListener != null) {
                videoListener.onVideoAdStartPlay();
            }
        }, listener::onAdClicked, () -> listener.onAdClosed(view));
        listener.onRenderSuccess(view, 0, 0);
    }
}
