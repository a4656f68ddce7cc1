/*
 * Builds the platform view Flutter asks for, choosing the view class by the kind fixed when the
 * factory was made. Every view except the banner also gets the messenger, and each view reads its
 * ad from its own creation arguments.
 */
package ad.view

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Makes the platform view of one ad kind: 0 banner, 1 draw, 2 native, 3 splash, any other unified.
 */
class AdViewFactory(
    private val messenger: BinaryMessenger,
    createArgsCodec: StandardMessageCodec,
    private val kind: Int
) : PlatformViewFactory(createArgsCodec) {
    /**
     * viewId is not passed on, so a view can find its ad only through args.
     */
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView = when (kind) {
        0 -> BannerAdPlatformView(context, args)
        1 -> DrawAdPlatformView(context, messenger, args)
        2 -> NativeAdPlatformView(context, messenger, args)
        3 -> SplashAdPlatformView(context, messenger, args)
        else -> AmpsUnifiedView(context, messenger, args)
    }
}
