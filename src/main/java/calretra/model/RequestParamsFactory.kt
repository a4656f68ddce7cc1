/*
 * Turns the channel arguments of an ad call into SDK request parameters.
 */
package calretra.model

import android.app.Activity
import xyz.calretra.amps.common.AMPSRequestParameters

/**
 * Builds the SDK's request for one ad from the arguments of its create or load call: the ad space
 * is "spaceId", empty when missing.
 */
object RequestParamsFactory {
    /**
     * A spaceId that is not a String is treated the same as a missing one.
     */
    @JvmStatic
    fun create(activity: Activity, arguments: Map<String, Any>): AMPSRequestParameters =
        AMPSRequestParameters(arguments["spaceId"] as? String ?: "")
}
