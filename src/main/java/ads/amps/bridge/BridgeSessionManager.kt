/*
 * NativeAdRouter makes one of these for native ads and one for unified ads. Load listeners fill
 * loadedAds, sendEvent adds the prefix before handing the event to AmpsPlugin, and destroy clears
 * one instance.
 */
package ads.amps.bridge

import xyz.calretra.amps.ad.unified.inter.AMPSUnifiedNativeItem
import java.util.concurrent.ConcurrentHashMap

/**
 * One ad kind's loaded ads and its events to Dart. loadedAds holds, by instance id, each loaded ad
 * with the ad id that Dart knows it by; events go to Dart under prefix, with the instance id.
 */
class BridgeSessionManager(private val prefix: String) {
    val loadedAds = ConcurrentHashMap<String, MutableMap<Any, String>>()

    fun sendEvent(adInstanceId: String, event: String, data: Map<String, Any?>) {
        // The instance id comes first, so a key of the same name in data overrides it. Example:
        // prefix AMPSUnified_ with event loadOk goes out as AMPSUnified_loadOk.
        AmpsPlugin.instance.dispatchCall(mapOf("adInstanceId" to adInstanceId) + data, prefix + event)
    }

    /**
     * Sends event for adId under the instance that loaded it; an id that no instance holds sends
     * nothing.
     */
    fun sendAdEvent(adId: String, event: String) {
        // Every instance's ads are scanned, and the first instance whose ids include adId is used.
        loadedAds.entries.firstOrNull { adId in it.value.values }?.let { sendEvent(it.key, event, mapOf("adId" to adId)) }
    }

    /**
     * Ends the ads of one instance: their items and views are dropped.
     */
    fun destroy(adInstanceId: String) {
        // Only AMPSUnifiedNativeItem ads are destroyed; for other ads, such as native express
        // ones, only the cache and registry entries are removed.
        loadedAds.remove(adInstanceId)?.forEach { (ad, adId) ->
            (ad as? AMPSUnifiedNativeItem)?.destroy()
            NativeAdItemCache.instance.adItems.remove(adId)
            UnifiedAdViewRegistry.getInstance().removeView(adId)
        }
    }
}
