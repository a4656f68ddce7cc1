// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): a unified ad's
// callbacks.
package xyz.calretra.amps.ad.unified.inter;

public interface AMPSUnifiedAdEventListener {
    void onADExposed();

    void onADClicked();

    void onADExposeError(int code, String message);
}
