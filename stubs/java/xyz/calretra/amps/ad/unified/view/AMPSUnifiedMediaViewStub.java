// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): the place of a
// unified ad's media (video).
package xyz.calretra.amps.ad.unified.view;

import android.content.Context;
import android.widget.FrameLayout;

public class AMPSUnifiedMediaViewStub extends FrameLayout {
    public AMPSUnifiedMediaViewStub(Context context) {
        super(context);
    }
}
