/*
 * Holds one BridgeSessionManager per ad family and dispatches the calls of both by method name.
 * Every call first goes through adInstanceArguments, which sends the error reply itself, so handle
 * simply returns when it gets null. A load answers success once the request starts; the ad ids or
 * the failure reach Dart later through the matching session. Express ads go to
 * NativeAdLoadListener with the native session, and unified items go to the listener built here.
 */
package ads.amps.bridge

import app.support.ActivityHolder
import calretra.model.RequestParamsFactory
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import xyz.calretra.amps.ad.nativead.AMPSNativeAd
import xyz.calretra.amps.ad.unified.AMPSUnifiedLoadEventListener
import xyz.calretra.amps.ad.unified.AMPSUnifiedNativeAd
import xyz.calretra.amps.ad.unified.inter.AMPSUnifiedNativeItem
import xyz.calretra.amps.common.AMPSError
import java.util.UUID

/**
 * Routes the calls of native (express) and unified ads. A load
 * sends the ad ids of one instance id to Dart in loadOk; Dart embeds each ad through its platform
 * view by that id. A destroy ends the instance's ads. Events go to Dart as AMPSNative_<event> and
 * AMPSUnified_<event>.
 */
/** The call's arguments with its adInstanceId, or null once INVALID_ARGS has answered a call without one. */
internal fun adInstanceArguments(call: MethodCall, result: MethodChannel.Result): Pair<Map<String, Any>, String>? {
    // Arguments that are not a map become an empty map, which then fails the id check below.
    val arguments = call.arguments as? Map<String, Any> ?: emptyMap()
    val adInstanceId = arguments["adInstanceId"] as? String
    // An id that is missing, not a String, or empty is refused.
    if (adInstanceId.isNullOrEmpty()) {
        result.error("INVALID_ARGS", "adInstanceId is required", null)
        return null
    }
    return arguments to adInstanceId
}

class NativeAdRouter {
    val nativeAds = BridgeSessionManager("AMPSNative_")
    val unifiedAds = BridgeSessionManager("AMPSUnified_")

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        val (arguments, adInstanceId) = adInstanceArguments(call, result) ?: return
        when (call.method) {
            "AMPSNative_load", "AMPSUnified_load" -> {
                val activity = ActivityHolder.getActivity()
                if (activity == null) {
                    result.error("LOAD_FAILED", "Activity not available for loading ad.", null)
                    return
                }
                val requestParameters = RequestParamsFactory.create(activity, arguments)
                // Both families use the same request parameters; only the ad class and the
                // listener differ.
                if (call.method == "AMPSNative_load") {
                    AMPSNativeAd(activity, requestParameters, NativeAdLoadListener(nativeAds, adInstanceId)).loadAd()
                } else {
                    AMPSUnifiedNativeAd(activity, requestParameters, unifiedLoadListener(adInstanceId)).loadAd()
                }
                result.success(true)
            }

            "AMPSNative_destroy" -> {
                nativeAds.destroy(adInstanceId)
                result.success(null)
            }

            "AMPSUnified_destroy" -> {
                // For unified ads, destroy also calls destroy on each item and removes it from
                // NativeAdItemCache.
                unifiedAds.destroy(adInstanceId)
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Each loaded item gets a random ad id without dashes, is cached under it for the unified
     * platform view, and reports its events through unifiedAds.
     */
    private fun unifiedLoadListener(adInstanceId: String) = object : AMPSUnifiedLoadEventListener {
        override fun onAmpsAdLoad(ads: List<AMPSUnifiedNativeItem>?) {
            // This map is the one unifiedAds holds, so destroy for this instance finds these
            // items.
            val loaded = unifiedAds.loadedAds.getOrPut(adInstanceId) { mutableMapOf() }
            val adIds = ads.orEmpty().map { item ->
                val adId = UUID.randomUUID().toString().replace("-", "")
                loaded[item] = adId
                NativeAdItemCache.instance.adItems[adId] = item
                item.setAdEventListener(UnifiedAdListener(unifiedAds, adInstanceId, adId))
                item.setNegativeFeedbackListener(UnifiedFeedbackAdapter(0, this@NativeAdRouter, adInstanceId, adId))
                adId
            }
            // Dart receives this as AMPSUnified_loadOk, with the ad ids in load order; an empty or
            // null list sends an empty list.
            unifiedAds.sendEvent(adInstanceId, "loadOk", mapOf("adIds" to adIds))
        }

        override fun onAmpsAdFailed(error: AMPSError?) {
            // A null error or code becomes -1, sent as AMPSUnified_loadFail.
            unifiedAds.sendEvent(
                adInstanceId, "loadFail", mapOf("code" to (error?.code?.toInt() ?: -1), "message" to error?.message)
            )
        }
    }

    companion object {
        @JvmStatic
        val instance = NativeAdRouter()

        /**
         * Sends a unified ad's event to Dart.
         */
        @JvmStatic
        fun notifyEvent(adInstanceId: String, event: String, data: Map<String, Any?>) {
            // Callers pass the bare event name, because the session adds the AMPSUnified_ prefix.
            instance.unifiedAds.sendEvent(adInstanceId, event, data)
        }
    }
}
