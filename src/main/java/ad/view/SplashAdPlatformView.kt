/*
 * Shows a cached splash ad inside a Flutter platform view, optionally above a bottom view. The
 * constructor picks an AMPSSplashAd from SplashManager.INSTANCE.entries, either by
 * splashInstanceId or as the first entry. Only when that ad reports isReady does it build the
 * layout: adContainer alone, or a RelativeLayout stacking adContainer above a bottom view built
 * from the SplashBottomView map. It then shows the ad into adContainer. dispose clears both
 * containers and destroys the ad, so the instance is not reusable afterwards.
 */
package ad.view

import ads.amps.bridge.SplashManager
import calretra.model.SplashBottomModule
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import app.support.SplashBottomModuleMapper
import app.support.SplashBottomViewFactory
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import xyz.calretra.amps.ad.splash.AMPSSplashAd
import java.io.IOException

class SplashAdPlatformView @Throws(IOException::class) constructor(
    context: Context,
    messenger: BinaryMessenger, // messenger 本类未使用
    creationParams: Any?
) : PlatformView { // messenger 未用

    /**
     * Nullable and mutable so dispose can drop the reference after destroying the ad.
     */
    private var splashAd: AMPSSplashAd? = null
    private val adContainer: FrameLayout = FrameLayout(context)
    /**
     * Assigned exactly once in init, on either the ready or the placeholder branch.
     */
    private val rootView: ViewGroup

    init {
        // 通过 SplashManager 获取广告
        val params = creationParams as? Map<*, *>
        val instanceId = params?.get("splashInstanceId") as? String
        val cache = SplashManager.INSTANCE.entries

        // When an id is given, only that entry is tried; an unknown id yields null and the
        // placeholder, with no fallback to other entries.
        splashAd = if (instanceId != null) {
            // This is an unsafe cast: a non-null entry of another type throws ClassCastException
            // out of the constructor.
            cache[instanceId] as AMPSSplashAd?
        } else {
            // 回退：若未传入实例ID，则尝试获取第一条可用的开屏广告
            cache.values.firstOrNull() as AMPSSplashAd?
        }

        // 若获取到广告且已就绪，则渲染到 adContainer
        val ad = splashAd
        if (ad != null && ad.isReady) {
            // The module exists only if the key is present; a non-map value reaches the mapper as
            // null.
            val bottomModule: SplashBottomModule? = params?.get("SplashBottomView")?.let {
                SplashBottomModuleMapper.fromMap(it as? Map<String, Any?>)
            }
            // 底部视图高度大于 0 时，贴底放置
            val bottomView = bottomModule?.takeIf { it.height > 0.0 }?.let { module ->
                SplashBottomViewFactory.createSplashBottomLayout(context, module)?.apply {
                    // A generated id is required so the ABOVE rule on adContainer can reference
                    // this view.
                    id = View.generateViewId()
                    val density = this.context.resources.displayMetrics.density.toDouble()
                    // dp height times screen density, truncated: 50 dp at density 2.625 gives
                    // 131.25, stored as 131 px.
                    val height = (module.height * density).toInt()
                    layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        height
                    ).apply {
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    }
                }
            }
            // 有底部视图时，用 RelativeLayout 将广告容器放在底部视图之上
            rootView = if (bottomView != null) {
                RelativeLayout(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    adContainer.layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                    ).apply {
                        // Without this rule the full-size container would extend under the bottom
                        // view.
                        addRule(RelativeLayout.ABOVE, bottomView.id)
                    }
                    addView(adContainer)
                    addView(bottomView)
                }
            } else {
                adContainer
            }
            // 广告向 adContainer 注入内容
            splashAd?.show(adContainer)
        } else {
            // 无广告或未就绪时返回占位容器
            rootView = FrameLayout(context).apply {
                // Zero-by-zero params keep the empty placeholder from taking up any space.
                layoutParams = ViewGroup.LayoutParams(0, 0)
            }
        }
    }

    override fun getView(): android.view.View {
        return rootView
    }

    override fun dispose() {
        // Without a bottom view, adContainer is rootView itself, so the next call finds nothing
        // left to remove.
        adContainer.removeAllViews()
        rootView.removeAllViews()
        // 销毁广告（如果需要）
        splashAd?.destroy()
        // Clearing the field makes a repeated dispose skip destroy.
        splashAd = null
    }
}
