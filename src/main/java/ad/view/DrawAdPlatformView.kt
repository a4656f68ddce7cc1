/*
 * Hosts a draw ad view that was rendered earlier and registered in UnifiedAdViewRegistry under
 * adId. The init block first builds a full-width container and works out the ad's layout params
 * from the optional dp width, keeping them in the container's tag. It then takes the registered
 * view, detaches it from any earlier parent, applies those params, adds it, and attaches a
 * SizeUpdateListener to its global layout. Disposing only detaches the view.
 */
package ad.view

import ads.amps.bridge.UnifiedAdViewRegistry
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import app.support.DensityUtils
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import xyz.calretra.common.v2.dev.info.ScreenUtil

class DrawAdPlatformView(
    val context: Context,
    messenger: BinaryMessenger, // messenger 本类未使用
    creationParams: Any?
) : PlatformView, MethodChannel.MethodCallHandler { // MethodCallHandler 已实现；messenger 未用

    val layout: FrameLayout
    val adId: String?
    val adInstanceId: String?

    init {
        // A missing or non-map creation argument becomes an empty map, so adId, adInstanceId and
        // width all end up null.
        val params = creationParams as? Map<*, *> ?: emptyMap<String, Any>()
        // A non-String value fails the cast and counts as missing, so no ad is attached.
        adId = params["adId"] as? String
        adInstanceId = params["adInstanceId"] as? String
        // Only a Double passes this cast, so a width sent as an integer or a string counts as no
        // width and the ad fills the screen width.
        val width = params["width"] as? Double

        layout = FrameLayout(context).apply {

            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            val screenWidth = ScreenUtil.getScreenWidth(this.context)
            // With no width, the ad fills the parent's width and is centred.
            val layoutParams = if (width == null) {
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).also {
                    it.gravity = android.view.Gravity.CENTER
                }
            } else {
                // toInt() drops the fraction, so a width of 320.7 is treated as 320 dp.
                val widthValue = width.toInt()
                // The whole-dp width is turned into pixels by DensityUtils before it is compared
                // with the screen width, which is also in pixels.
                val layoutWidth = DensityUtils.dpToPx(widthValue,context)
                // Never wider than the screen: if dpToPx returns 1200 on a 1080 px screen, 1080 is
                // used.
                val actualWidth = if (layoutWidth <= screenWidth) layoutWidth else screenWidth
                FrameLayout.LayoutParams(
                    actualWidth,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).also {
                    it.gravity = android.view.Gravity.CENTER
                }
            }
            // 缓存布局参数，供挂载广告视图时使用
            tag = layoutParams
        }
        // Any exception here is only logged and leaves the layout empty.
        if (adId != null) runCatching {
            // 获取对应广告视图
            val view = UnifiedAdViewRegistry.getInstance().views[adId]

            // These are the params stored in the tag just above; if the cast fails, or no view is
            // registered under adId, the layout stays empty.
            val lyp = layout.tag as? FrameLayout.LayoutParams
            // A view can have only one parent, so it is first taken out of the container of any
            // earlier platform view; addView on a view still inside another parent would throw and
            // land in onFailure.
            if (view != null && lyp != null) {
                (view.parent as? FrameLayout)?.removeView(view)
                view.layoutParams = lyp
                layout.addView(view)


                // Passes 0 where NativeAdPlatformView passes 1.
                view.viewTreeObserver.addOnGlobalLayoutListener(SizeUpdateListener(view, 0,this))

            }
        }.onFailure { e -> Log.e("AMPSNativeView", "Failed to add ad view for adId: $adId", e) }
    }

    override fun getView(): View = layout

    override fun dispose() {
        // Detaches the ad view; nothing is removed from UnifiedAdViewRegistry here.
        layout.removeAllViews()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            else -> {
                // No method is handled; every call is answered with notImplemented.
                result.notImplemented()
            }
        }
    }
}
