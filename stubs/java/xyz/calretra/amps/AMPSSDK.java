// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): init succeeds
// at once and reports it; the status, version and personal-recommendation switch are kept here.
package xyz.calretra.amps;

import android.app.Activity;

import xyz.calretra.amps.init.AMPSInitConfig;
import xyz.calretra.amps.init.inter.IAMPSInitCallback;

public final class AMPSSDK {
    private static InitStatus status = InitStatus.NOT_INITIALIZED;
    private static boolean personalRecommend = true;

    public enum InitStatus {
        NOT_INITIALIZED(0), SUCCESS(1);

        private final int code;

        InitStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public static void init(Activity activity, AMPSInitConfig config, IAMPSInitCallback callback) {
        status = InitStatus.SUCCESS;
        callback.successCallback();
    }

    public static InitStatus sdkInitStatus() {
        return status;
    }

    public static String getSdkVersion() {
        return "stand-in";
    }

    public static void setPersonalRecommend(boolean allow) {
        personalRecommend = allow;
    }
}
