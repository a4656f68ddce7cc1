/*
 * Relays one unified ad's download and exposure callbacks to the session as named events, each
 * tagged with the ad id so that ads under one instance can be told apart. UnifiedAdViewRegistry is
 * a lazily created, process-wide holder of concurrent maps, chiefly views keyed by ad id.
 */
package ads.amps.bridge

import android.view.View
import xyz.calretra.amps.ad.unified.inter.AMPSUnifiedAdEventListener
import xyz.calretra.amps.ad.unified.inter.AMPSUnifiedDownloadListener
import java.util.concurrent.ConcurrentHashMap

/**
 * Forwards one unified ad's download and event callbacks to the session, tagging each with the
 * ad instance id and ad id.
 */
class UnifiedAdListener(
    private val session: BridgeSessionManager,
    private val adInstanceId: String,
    private val adId: String
) :
    AMPSUnifiedDownloadListener,
    AMPSUnifiedAdEventListener {

    override fun onDownloadStarted() {
        session.sendEvent(
            adInstanceId,
            "onDownloadStarted",
            mapOf("adId" to adId)
        )
    }

    /**
     * The position is passed through unchanged.
     */
    override fun onDownloadProgressUpdate(position: Int) {
        session.sendEvent(
            adInstanceId,
            "onDownloadProgressUpdate",
            mapOf(
                "position" to position,
                "adId" to adId
            )
        )
    }

    override fun onDownloadPaused(position: Int) {
        session.sendEvent(
            adInstanceId,
            "onDownloadPaused",
            mapOf(
                "position" to position,
                "adId" to adId
            )
        )
    }

    override fun onDownloadFinished() {
        session.sendEvent(
            adInstanceId,
            "onDownloadFinished",
            mapOf("adId" to adId)
        )
    }

    override fun onDownloadFailed() {
        session.sendEvent(
            adInstanceId,
            "onDownloadFailed",
            mapOf("adId" to adId)
        )
    }

    override fun onInstalled() {
        session.sendEvent(
            adInstanceId,
            "onInstalled",
            mapOf("adId" to adId)
        )
    }

    /**
     * One exposure produces two events, "onAdShow" first and then "onAdExposure", so a receiver
     * can listen for either name.
     */
    override fun onADExposed() {
        session.sendEvent(
            adInstanceId,
            "onAdShow",
            mapOf("adId" to adId)
        )

        session.sendEvent(
            adInstanceId,
            "onAdExposure",
            mapOf("adId" to adId)
        )
    }

    override fun onADClicked() {
        session.sendEvent(
            adInstanceId,
            "onAdClicked",
            mapOf("adId" to adId)
        )
    }

    /**
     * The code and message are forwarded as received, and the message may be null.
     */
    override fun onADExposeError(code: Int, message: String?) {
        session.sendEvent(
            adInstanceId,
            "onAdExposureFail",
            mapOf(
                "adId" to adId,
                "code" to code,
                "message" to message
            )
        )
    }
}

// Shared store of the views shown for unified ads, keyed by ad id
class UnifiedAdViewRegistry {

    /**
     * Maps each ad id to its view, and is filled through registerView.
     */
    val views = ConcurrentHashMap<String, View>()
    val drawAdInfos = ConcurrentHashMap<Any, Any>()
    private val tertiaryRegistry = ConcurrentHashMap<Any, Any>()

    fun registerView(view: View, id: String) {
        // Ids that are empty or only whitespace are ignored, so their views are never stored. A
        // repeated id replaces the earlier view.
        if (!id.isBlank()) {
            views[id] = view
        }
    }

    /**
     * Removing an id that is not present does nothing.
     */
    fun removeView(adId: String) {
        views.remove(adId)
    }

    companion object {
        @JvmField
        @Volatile
        var instance: UnifiedAdViewRegistry? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists. The
         * second check inside the lock makes racing threads share a single instance. Because the
         * field is a public var, other code can still replace it.
         */
        fun getInstance(): UnifiedAdViewRegistry =
            instance ?: synchronized(this) {
                instance ?: UnifiedAdViewRegistry().also { instance = it }
            }
    }
}
