// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): a unified ad's
// complaint callback (the stand-in takes no complaints).
package xyz.calretra.amps.ad.unified.inter;

public interface AMPSUnifiedNegativeFeedbackListener {
    void onComplainSuccess();
}
