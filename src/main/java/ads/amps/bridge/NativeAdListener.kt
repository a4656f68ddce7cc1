/*
 * Each listener is tied to one ad: its id, the instance that loaded it, and that instance's
 * loadedAds map, which is the same map the session holds. On close, the ad is removed from that
 * map, so a later destroy of the instance no longer reaches it, and from UnifiedAdViewRegistry,
 * before Dart hears onAdClosed.
 */
package ads.amps.bridge

import android.view.View
import xyz.calretra.amps.ad.nativead.inter.AMPSNativeAdExpressInfo
import xyz.calretra.amps.ad.nativead.inter.AMPSNativeAdExpressListener

/**
 * A native express ad's callbacks, sent to Dart through the session with the ad id. A rendered
 * view is registered under the ad id, where the native platform view finds it; a close drops it.
 * kind 0 is the only kind made.
 */
class NativeAdListener(
    private val session: BridgeSessionManager,
    private val adInstanceId: String,
    private val adId: String,
    private val loadedAds: MutableMap<Any, String>,
    private val adInfo: AMPSNativeAdExpressInfo,
    val kind: Int,
) : AMPSNativeAdExpressListener {

    override fun onRenderSuccess(view: View?, width: Float, height: Float) {
        // A render with a null view still reports onRenderSuccess, but nothing is registered, so
        // the platform view for this id stays empty.
        if (view != null) {
            UnifiedAdViewRegistry.getInstance().registerView(view, adId)
        }
        session.sendEvent(adInstanceId, "onRenderSuccess", mapOf("adId" to adId))
    }

    override fun onRenderFail(view: View?, message: String?, code: Int) {
        session.sendEvent(adInstanceId, "onRenderFail", mapOf("adId" to adId, "code" to code, "message" to message))
    }

    override fun onAdShow() {
        session.sendEvent(adInstanceId, "onAdShow", mapOf("adId" to adId))
    }

    override fun onAdClicked() {
        session.sendEvent(adInstanceId, "onAdClicked", mapOf("adId" to adId))
    }

    override fun onAdClosed(view: View?) {
        loadedAds.remove(adInfo)
        UnifiedAdViewRegistry.getInstance().removeView(adId)
        session.sendEvent(adInstanceId, "onAdClosed", mapOf("adId" to adId))
    }
}
