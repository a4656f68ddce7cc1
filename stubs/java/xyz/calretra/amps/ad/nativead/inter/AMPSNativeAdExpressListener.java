// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): a native
// (express) ad's callbacks.
package xyz.calretra.amps.ad.nativead.inter;

import android.view.View;

public interface AMPSNativeAdExpressListener {
    void onAdShow();

    void onAdClicked();

    void onAdClosed(View view);

    void onRenderSuccess(View view, float width, float height);

    void onRenderFail(View view, String message, int code);
}
