// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): a unified ad's
// media view callback.
package xyz.calretra.amps.ad.unified.inter;

public interface AMPSUnifiedVideoListener {
    void onVideoPlayStart();
}
