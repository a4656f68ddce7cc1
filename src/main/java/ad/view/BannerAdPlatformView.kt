/*
 * Wraps a banner that was loaded earlier in a FrameLayout for Flutter. The banner is looked up in
 * BannerEventHub's instances once, when the view is built, and is shown into the container only if
 * it is ready at that moment.
 */
package ad.view

import ads.amps.bridge.BannerEventHub
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import io.flutter.plugin.platform.PlatformView
import xyz.calretra.amps.ad.banner.AMPSBannerAd

/**
 * Shows the banner that AMPSBanner_create stored under the "adInstanceId" creation argument, when
 * it is loaded; otherwise the view stays empty. AMPSBanner_destroy ends the banner.
 */
class BannerAdPlatformView(context: Context, creationParams: Any?) : PlatformView {
    private val container = FrameLayout(context)

    init {
        val adInstanceId = (creationParams as? Map<*, *>)?.get("adInstanceId")
        val banner = adInstanceId?.let { BannerEventHub.instance.instances[it] } as? AMPSBannerAd
        // This check runs only once, so a banner that becomes ready later is not shown by this
        // view.
        if (banner != null && banner.isReady) {
            banner.show(container)
        }
    }

    override fun getView(): View = container

    override fun dispose() {
        container.removeAllViews()
    }
}
