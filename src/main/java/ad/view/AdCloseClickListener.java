/*
 * Click listener that, when its view is tapped, has the owning NativeAdView send an "onAdClosed"
 * event for the stored ad id.
 */
package ad.view;

import android.view.View;

public final class AdCloseClickListener implements View.OnClickListener {

    public final NativeAdView owner;

    public final String adId;

    public AdCloseClickListener(NativeAdView owner, String adId) {
        this.owner = owner;
        this.adId = adId;
    }

    @Override
    public void onClick(View view) {
        owner.sendAdEvent(adId, "onAdClosed");
    }
}
