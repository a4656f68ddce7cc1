// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): a unified ad's
// app-download callbacks (the stand-in downloads nothing).
package xyz.calretra.amps.ad.unified.inter;

public interface AMPSUnifiedDownloadListener {
    void onDownloadStarted();

    void onDownloadProgressUpdate(int position);

    void onDownloadPaused(int position);

    void onDownloadFinished();

    void onDownloadFailed();

    void onInstalled();
}
