// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): what an ad
// request asks for: the ad space.
package xyz.calretra.amps.common;

public final class AMPSRequestParameters {
    private final String spaceId;

    public AMPSRequestParameters(String spaceId) {
        this.spaceId = spaceId;
    }

    public String getSpaceId() {
        return spaceId;
    }
}
