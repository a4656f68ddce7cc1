// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): a draw ads
// load's outcome.
package xyz.calretra.amps.ad.draw;

import java.util.List;

import xyz.calretra.amps.ad.draw.inter.AMPSDrawAdExpressInfo;
import xyz.calretra.amps.common.AMPSError;

public interface AMPSDrawLoadEventListener {
    void onAmpsAdFailed(AMPSError error);

    void onAmpsAdLoad(List<AMPSDrawAdExpressInfo> ads);
}
