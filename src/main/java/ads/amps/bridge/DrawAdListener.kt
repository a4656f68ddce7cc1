/*
 * Receives AMPS SDK callbacks for one draw ad and forwards each as a named event carrying the adId
 * to the router under adInstanceId. Render success records the ad info and view in
 * UnifiedAdViewRegistry, and close removes them and drops the ad from loadedAds.
 */
package ads.amps.bridge

import android.view.View
import xyz.calretra.amps.ad.draw.adapter.AMPSDrawAdExpressListener
import xyz.calretra.amps.ad.draw.inter.AMPSDrawAdExpressInfo

/**
 * Draw ad callback that forwards each event, tagged with the ad id, to the router.
 */
class DrawAdListener(
    private val router: DrawAdRouter,
    private val adInstanceId: String,
    private val adId: String,
    private val loadedAds: MutableMap<Any?, Any?>, private val adInfo: AMPSDrawAdExpressInfo) : AMPSDrawAdExpressListener() {

    override fun onAdShow() {
        router.sendEvent(adInstanceId, "Draw_onAdShow", mapOf("adId" to adId))
    }

    override fun onAdClicked() {
        router.sendEvent(adInstanceId, "Draw_onAdClicked", mapOf("adId" to adId))
    }

    override fun onAdClosed(view: View?) {
        // loadedAds is keyed by the ad info object itself, not by adId.
        loadedAds.remove(adInfo)
        UnifiedAdViewRegistry.getInstance().removeView(adId)
        val registry = UnifiedAdViewRegistry.getInstance()
        // drawAdInfos entries exist only for non-blank adIds, matching how onRenderSuccess adds
        // them.
        if (adId.isNotBlank()) {
            registry.drawAdInfos.remove(adId)
        }
        router.sendEvent(adInstanceId, "Draw_onAdClosed", mapOf("adId" to adId))
    }

    override fun onRenderSuccess(view: View?, width: Float, height: Float) {
        // A null view gets no registry entries, but the event is still sent.
        if (view != null) {
            val registry = UnifiedAdViewRegistry.getInstance()
            if (adId.isNotBlank()) {
                registry.drawAdInfos[adId] = this.adInfo
            }
            UnifiedAdViewRegistry.getInstance().registerView(view, adId)
        }
        router.sendEvent(adInstanceId, "Draw_onRenderSuccess", mapOf("adId" to adId))
    }

    override fun onRenderFail(view: View?, message: String?, code: Int) {
        // Failure events carry the SDK code and message; the message may be null.
        router.sendEvent(adInstanceId, "Draw_onRenderFail", mapOf("adId" to adId, "code" to code, "message" to message))
    }


}
