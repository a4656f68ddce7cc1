// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): a draw ad's
// video callbacks.
package xyz.calretra.amps.ad.draw.adapter;

public abstract class AMPSDrawAdVideoListener {
    public abstract void onProgressUpdate(long current, long duration);

    public abstract void onVideoAdComplete();

    public abstract void onVideoAdContinuePlay();

    public abstract void onVideoAdPaused();

    public abstract void onVideoAdStartPlay();

    public abstract void onVideoError(int code, int extraCode);

    public abstract void onVideoLoad();
}
