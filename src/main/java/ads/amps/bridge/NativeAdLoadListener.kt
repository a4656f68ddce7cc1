/*
 * Reports a native ad load to the session, either as "loadFail" or as "loadOk" with new ids. On
 * success it resets this instance's map in session.loadedAds, gives each non-null ad a random
 * dashless id, and sends all ids. Only after that send does it attach a NativeAdListener to each
 * ad and call render, so the receiver knows every id before any render callback.
 */
package ads.amps.bridge

import xyz.calretra.amps.ad.nativead.AMPSNativeLoadEventListener
import xyz.calretra.amps.ad.nativead.inter.AMPSNativeAdExpressInfo
import xyz.calretra.amps.common.AMPSError
import java.util.UUID

class NativeAdLoadListener(
    private val session: BridgeSessionManager,
    private val adInstanceId: String
) : AMPSNativeLoadEventListener() {

    override fun onAmpsAdFailed(error: AMPSError?) {
        session.sendEvent(
            adInstanceId,
            "loadFail",
            mapOf(
                "code" to (error?.code?.toInt() ?: -1),
                "message" to error?.message
            )
        )
    }

    override fun onAmpsAdLoad(adList: MutableList<AMPSNativeAdExpressInfo>?) {
        // The first load for an instance creates its map, and later loads reuse that same map
        // object.
        val loaded = session.loadedAds.getOrPut(adInstanceId) {
            mutableMapOf()
        }

        // A new load replaces the previous batch for this instance, so ids from an earlier load
        // no longer resolve here.
        loaded.clear()

        // Each loaded ad gets a random id without dashes
        val adIds = adList?.filterNotNull()
            ?.map { info ->
                val adId = UUID.randomUUID().toString().replace("-", "")
                loaded[info] = adId
                adId
            } ?: emptyList()

        session.sendEvent(
            adInstanceId,
            "loadOk",
            mapOf("adIds" to adIds)
        )

        // This second pass takes each ad's id from the map that the first pass filled.
        adList?.filterNotNull()?.forEach { info ->
            val adId = loaded[info] ?: return@forEach
            val listener = NativeAdListener(
                session,
                adInstanceId,
                adId,
                loaded,
                info,
                0
            )

            info.setAMPSNativeAdExpressListener(listener)
            info.render()
        }
    }
}
