// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): one native
// (express) ad: render makes its plain view.
package xyz.calretra.amps.ad.nativead.inter;

import android.content.Context;
import android.view.View;

import xyz.calretra.amps.ad.StandInAd;

public class AMPSNativeAdExpressInfo {
    private final Context context;
    private AMPSNativeAdExpressListener listener;
    private View view;

    public AMPSNativeAdExpressInfo(Context context) {
        this.context = context;
    }

    public void setAMPSNativeAdExpressListener(AMPSNativeAdExpressListener listener) {
        this.listener = listener;
    }

    public void render() {
        view = StandInAd.plainView(context, listener::onAdShow, listener::onAdClicked,
                () -> listener.onAdClosed(view));
        listener.onRenderSuccess(view, 0, 0);
    }
}
