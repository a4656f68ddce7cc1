/*
 * Keeps, for each instance id, a map from each loaded draw ad to the ad id made for it, and is
 * reached through the single router in its companion. route checks adInstanceId first, so both
 * load and destroy need it. A load answers success as soon as the request starts, and the outcome
 * arrives later as an event. Each ad's listeners carry the router, the instance id and the ad id,
 * so their callbacks report back through sendEvent.
 */
package ads.amps.bridge

import app.support.ActivityHolder
import calretra.model.RequestParamsFactory
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import xyz.calretra.amps.ad.draw.AMPSDrawAd
import xyz.calretra.amps.ad.draw.AMPSDrawLoadEventListener
import xyz.calretra.amps.ad.draw.inter.AMPSDrawAdExpressInfo
import xyz.calretra.amps.common.AMPSError
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Routes the draw ad calls. A load sends the ad ids of one instance id to Dart in
 * Draw_onLoadSuccess, then renders each ad, whose view the draw platform view shows by that id; a
 * destroy ends the instance's ads. Draw events go to Dart under their own names, with the instance
 * id.
 */
class DrawAdRouter {
    /**
     * The values are ad id strings; destroy casts them back to String.
     */
    private val loadedAds = ConcurrentHashMap<String, MutableMap<Any?, Any?>>()

    fun route(call: MethodCall, result: MethodChannel.Result) {
        val (arguments, adInstanceId) = adInstanceArguments(call, result) ?: return
        when (call.method) {
            "AMPSDraw_load" -> {
                val activity = ActivityHolder.getActivity()
                if (activity == null) {
                    result.error("LOAD_FAILED", "Activity not available for loading draw ad.", null)
                    return
                }
                val listener = object : AMPSDrawLoadEventListener {
                    override fun onAmpsAdLoad(ads: List<AMPSDrawAdExpressInfo>?) {
                        // getOrPut makes a second load under the same instance id add to its
                        // earlier ads instead of replacing them.
                        val loaded = loadedAds.getOrPut(adInstanceId) { mutableMapOf() }
                        // Each ad gets a random UUID with its dashes removed, so the 36-character
                        // form becomes a 32-character id.
                        val adIds = ads.orEmpty().map { info ->
                            val adId = UUID.randomUUID().toString().replace("-", "")
                            loaded[info] = adId
                            info.setAMPSDrawAdExpressListener(
                                DrawAdListener(this@DrawAdRouter, adInstanceId, adId, loaded, info)
                            )
                            info.setAMPSDrawAdVideoListener(DrawVideoListener(this@DrawAdRouter, adInstanceId, adId))
                            adId
                        }
                        // The ids are sent before render is called, so any render callback for an
                        // id comes after Dart has received that id.
                        sendEvent(adInstanceId, "Draw_onLoadSuccess", mapOf("adIds" to adIds))
                        ads.orEmpty().forEach { it.render() }
                    }

                    override fun onAmpsAdFailed(error: AMPSError?) {
                        // A null error or a null code is sent as -1.
                        sendEvent(
                            adInstanceId, "Draw_onLoadFailure",
                            mapOf("code" to (error?.code?.toInt() ?: -1), "message" to error?.message)
                        )
                    }
                }
                AMPSDrawAd(activity, RequestParamsFactory.create(activity, arguments), listener).loadAd()
                // Success only means the load has started; the result comes later as
                // Draw_onLoadSuccess or Draw_onLoadFailure.
                result.success(true)
            }

            "AMPSDraw_destroy" -> {
                val registry = UnifiedAdViewRegistry.getInstance()
                // An unknown instance id removes nothing and still answers success.
                loadedAds.remove(adInstanceId)?.values?.forEach { adId ->
                    registry.removeView(adId as String)
                    registry.drawAdInfos.remove(adId)
                }
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    fun sendEvent(adInstanceId: String, event: String, data: Map<String, Any?>) {
        AmpsPlugin.instance.dispatchCall(mapOf("adInstanceId" to adInstanceId) + data, event)
    }

    companion object {
        private val router = DrawAdRouter()

        fun router() = router

        /**
         * Lets Java callers report through a given router with a static call.
         */
        @JvmStatic
        fun dispatchEvent(router: DrawAdRouter, adInstanceId: String, event: String, data: Map<String, Any?>) {
            router.sendEvent(adInstanceId, event, data)
        }
    }
}
