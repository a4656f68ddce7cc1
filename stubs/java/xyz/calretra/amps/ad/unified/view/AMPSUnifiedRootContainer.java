// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): the container
// that a unified ad's views are bound in.
package xyz.calretra.amps.ad.unified.view;

import android.content.Context;
import android.widget.FrameLayout;

public class AMPSUnifiedRootContainer extends FrameLayout {
    public AMPSUnifiedRootContainer(Context context) {
        super(context);
    }
}
