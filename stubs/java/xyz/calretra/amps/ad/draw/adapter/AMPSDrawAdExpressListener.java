// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): a draw ad's
// callbacks.
package xyz.calretra.amps.ad.draw.adapter;

import android.view.View;

public abstract class AMPSDrawAdExpressListener {
    public abstract void onAdShow();

    public abstract void onAdClicked();

    public abstract void onAdClosed(View view);

    public abstract void onRenderSuccess(View view, float width, float height);

    public abstract void onRenderFail(View view, String message, int code);
}
