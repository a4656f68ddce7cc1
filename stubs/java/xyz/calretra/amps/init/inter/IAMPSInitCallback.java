// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): the init
// outcome.
package xyz.calretra.amps.init.inter;

import xyz.calretra.amps.common.AMPSError;

public interface IAMPSInitCallback {
    void successCallback();

    void failCallback(AMPSError error);
}
