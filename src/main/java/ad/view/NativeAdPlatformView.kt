/*
 * Hosts a native ad view, already built and held in UnifiedAdViewRegistry, inside a Flutter
 * platform view. The constructor reads adId, adInstanceId and an optional dp width from the
 * creation map. It builds a FrameLayout whose tag carries the LayoutParams for the ad. It then
 * takes the ad view by adId, moves it into that layout and attaches a SizeUpdateListener. getView
 * returns the layout, and dispose only clears its children.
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

class NativeAdPlatformView(
    val context: Context,
    messenger: BinaryMessenger, // messenger 本类未使用
    creationParams: Any?
) : PlatformView, MethodChannel.MethodCallHandler { // MethodCallHandler 已实现；messenger 未用

    val layout: FrameLayout
    val adId: String?
    val adInstanceId: String?

    init {
        // A null or non-map creation value becomes an empty map, so every lookup below yields
        // null.
        val params = creationParams as? Map<*, *> ?: emptyMap<String, Any>()
        adId = params["adId"] as? String
        adInstanceId = params["adInstanceId"] as? String
        // Only a Double counts as a width; a value of any other type fails the safe cast and is
        // treated as absent.
        val width = params["width"] as? Double

        layout = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )

            val screenWidth = ScreenUtil.getScreenWidth(this.context)
            val layoutParams = if (width == null) {
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).also {
                    it.gravity = android.view.Gravity.CENTER
                }
            } else {
                // toInt truncates, so 320.7 dp becomes 320 before conversion.
                val widthValue = width.toInt()
                val layoutWidth = DensityUtils.dpToPx(widthValue,context)
                // The pixel width is clamped so the ad's layout width is at most ScreenUtil's
                // screen width.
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
        // Exceptions are logged, never rethrown, and leave the layout without a child.
        if (adId != null) runCatching {
            // 通过 adId 取出 View，使用缓存的 LayoutParams 后再挂载
            val view = UnifiedAdViewRegistry.getInstance().views[adId]
            // The params are read back from the tag; if the registry has no view for adId, nothing
            // is attached and no error is logged.
            val lyp = layout.tag as? FrameLayout.LayoutParams
            // Android allows a view only one parent, so a pooled view still held by an earlier
            // FrameLayout host is detached before being added here.
            if (view != null && lyp != null) {
                (view.parent as? FrameLayout)?.removeView(view)
                view.layoutParams = lyp
                layout.addView(view)
                // Passes 1 where DrawAdPlatformView passes 0.
                view.viewTreeObserver.addOnGlobalLayoutListener(SizeUpdateListener(view, 1,this))
            }
        }.onFailure { e -> Log.e("AMPSNativeView", "Failed to add ad view for adId: $adId", e) }
    }

    /**
     * Returns the same layout on every call.
     */
    override fun getView(): android.view.View = layout

    override fun dispose() {
        // Only detaches children; the pooled view stays in UnifiedAdViewRegistry.
        layout.removeAllViews()
    }

    /**
     * No method is handled; every call is answered with notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            else -> result.notImplemented()
        }
    }
}
