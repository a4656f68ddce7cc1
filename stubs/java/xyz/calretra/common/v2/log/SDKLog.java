// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): its log level.
package xyz.calretra.common.v2.log;

public final class SDKLog {
    private static LOG_LEVEL level = LOG_LEVEL.INFO;

    public enum LOG_LEVEL {
        VERBOSE(2), DEBUG(3), INFO(4), WARN(5), ERROR(6), NONE(7);

        public final int value;

        LOG_LEVEL(int value) {
            this.value = value;
        }
    }

    public static void setLogLevel(LOG_LEVEL logLevel) {
        level = logLevel;
    }
}
