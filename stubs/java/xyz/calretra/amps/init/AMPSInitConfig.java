// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): the init
// settings, kept by name.
package xyz.calretra.amps.init;

import java.util.HashMap;
import java.util.Map;

public final class AMPSInitConfig {
    public final Map<String, Object> settings;

    private AMPSInitConfig(Map<String, Object> settings) {
        this.settings = settings;
    }

    public static final class Builder {
        private final Map<String, Object> settings = new HashMap<>();

        private Builder set(String name, Object value) {
            settings.put(name, value);
            return this;
        }

        public Builder setAppId(String value) { return set("appId", value); }
        public Builder setAppName(String value) { return set("appName", value); }
        public Builder openDebugLog(boolean value) { return set("debugLog", value); }
        public Builder setOptionInfoMap(String value) { return set("optionInfo", value); }
        public Builder setProvince(String value) { return set("province", value); }
        public Builder setCity(String value) { return set("city", value); }
        public Builder setRegion(String value) { return set("region", value); }
        public Builder setUserId(String value) { return set("userId", value); }
        public Builder setCustomGAID(String value) { return set("customGAID", value); }
        public Builder setIsUseHttps(boolean value) { return set("useHttps", value); }
        public Builder setLocalExtraMap(Map value) { return set("localExtra", value); }
        public Builder setAMPSPrivacyConfig(AMPSPrivacyConfig value) { return set("privacy", value); }

        public AMPSInitConfig build() {
            return new AMPSInitConfig(new HashMap<>(settings));
        }
    }
}
