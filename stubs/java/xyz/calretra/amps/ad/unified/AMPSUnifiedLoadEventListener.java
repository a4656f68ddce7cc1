// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): a unified ads
// load's outcome.
package xyz.calretra.amps.ad.unified;

import java.util.List;

import xyz.calretra.amps.ad.unified.inter.AMPSUnifiedNativeItem;
import xyz.calretra.amps.common.AMPSError;

public interface AMPSUnifiedLoadEventListener {
    void onAmpsAdFailed(AMPSError error);

    void onAmpsAdLoad(List<AMPSUnifiedNativeItem> ads);
}
