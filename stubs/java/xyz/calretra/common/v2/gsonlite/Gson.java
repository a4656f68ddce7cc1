// Stand-in for the ad SDK (an ad service: not served by any registry, not rebuilt): its JSON
// writer, handed on to org.json.
package xyz.calretra.common.v2.gsonlite;

import org.json.JSONObject;

public final class Gson {
    public String toJson(Object value) {
        return String.valueOf(JSONObject.wrap(value));
    }
}
