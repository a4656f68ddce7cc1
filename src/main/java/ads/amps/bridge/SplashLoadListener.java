/*
 * Reports splash SDK callbacks for one instance id through SplashManager.reportEvent. On dismiss
 * or failure it first calls SplashManager.removeSplashView for that id, and only then reports the
 * event.
 */
package ads.amps.bridge;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import xyz.calretra.amps.ad.splash.AMPSSplashLoadEventListener;
import xyz.calretra.amps.common.AMPSError;

public final class SplashLoadListener implements AMPSSplashLoadEventListener {
    final public String adInstanceId;

    public SplashLoadListener(SplashManager owner, String adInstanceId) {
        this.adInstanceId = adInstanceId;
    }


    @Override
    public final void onAmpsAdClicked() {
        SplashManager.reportEvent(this.adInstanceId, "Splash_onAdClicked", null);
    }

    @Override
    public final void onAmpsAdDismiss() {
        // The view is removed before Splash_onAdClosed is sent, so Dart gets the close only after
        // removeSplashView has returned.
        SplashManager.removeSplashView(this.adInstanceId);
        SplashManager.reportEvent(this.adInstanceId, "Splash_onAdClosed", null);
    }

    @Override
    public final void onAmpsAdFailed(AMPSError ampsError) {
        Object code;
        // Removal runs before the code is parsed, so the view is taken down whatever the error
        // holds. A present code such as "5001" is sent as 5001; otherwise -1 is sent.
        SplashManager.removeSplashView(this.adInstanceId);
        if (ampsError != null && (code = ampsError.getCode()) != null) {
            code = Integer.parseInt((String) code);
        } else {
            code = -1;
        }
        SplashManager.reportEvent(this.adInstanceId, "Splash_onLoadFailure",
                MapsKt.mapOf(new Pair("code", code),
                        new Pair("message", ampsError != null ? ampsError.getMessage() : null)));
    }

    @Override
    public final void onAmpsAdLoaded() {
        // A load is reported as load success followed by render ok, in that order.
        SplashManager.reportEvent(this.adInstanceId, "Splash_onLoadSuccess", null);
        SplashManager.reportEvent(this.adInstanceId, "Splash_onRenderOk", null);
    }

    @Override
    public final void onAmpsAdShow() {
        SplashManager.reportEvent(this.adInstanceId, "Splash_onAdShow", null);
    }
}
