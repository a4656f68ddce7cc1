/*
 * Process-wide cache of unified native ad items keyed by adId, reached through the shared
 * instance; concurrent maps allow access from several threads.
 */
package ads.amps.bridge

import xyz.calretra.amps.ad.unified.inter.AMPSUnifiedNativeItem
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds AMPSUnifiedNativeItem instances keyed by adId.
 */
class NativeAdItemCache {

    val itemsByKey = ConcurrentHashMap<String, Any>()
    val adItems = ConcurrentHashMap<String, AMPSUnifiedNativeItem>()

    fun getAdItem(adId: String): AMPSUnifiedNativeItem? {
        return adItems[adId]
    }

    companion object {
        /**
         * Exposes instance as a static field to Java callers.
         */
        @JvmField
        val instance = NativeAdItemCache()

    }
}
