// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): an error with a
// numeric code as a string.
package xyz.calretra.amps.common;

public final class AMPSError {
    private final String code;
    private final String message;

    public AMPSError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
