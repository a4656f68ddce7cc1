/*
 * Lays out a unified native ad from a config sent by Dart, with views made in code. build must run
 * before bind, because bind only fills the fields that build set; a part the config leaves out
 * keeps its field null, and bind skips it. Every part is a direct child of this FrameLayout,
 * placed by left and top margins in dp, so parts added later draw over earlier ones where they
 * overlap. build's two view lists go back to the caller as an AdRenderResult, and sendAdEvent
 * reports through NativeAdRouter's unified session, which finds the instance by ad id.
 */
package ad.view

import ads.amps.bridge.NativeAdRouter
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.support.DensityUtils
import calretra.model.NativeUnifiedConfig
import xyz.calretra.amps.ad.unified.inter.AMPSUnifiedNativeItem
import xyz.calretra.amps.ad.unified.view.AMPSUnifiedMediaViewStub

/**
 * A unified ad's own view. build places the parts that the config names at their dp positions
 * (images as plain boxes in their background colour), bind fills in the item's words and its
 * media, and the close icon reports onAdClosed.
 */
class NativeAdView(context: Context) : FrameLayout(context) {
    private var title: TextView? = null
    private var description: TextView? = null
    private var actionButton: TextView? = null
    private var mediaView: AMPSUnifiedMediaViewStub? = null

    /**
     * The parts go to the clickable views, the action button to the creative ones and the close
     * icon to neither; null when the config names no part to bind.
     */
    fun build(
        config: NativeUnifiedConfig,
        item: AMPSUnifiedNativeItem,
        layoutParams: FrameLayout.LayoutParams,
        adId: String
    ): AdRenderResult? {
        this.layoutParams = layoutParams
        // A null colour leaves the background as it is, and an unparsable one gives white.
        config.backgroundColor?.let { setBackgroundColor(color(it, Color.WHITE)) }
        val clickable = ArrayList<View>()
        val creative = ArrayList<View>()
        config.mainImage?.let { clickable += place(box(it.backgroundColor), it.x, it.y, it.width, it.height) }
        config.splashImages?.forEach { clickable += place(box(it.backgroundColor), it.x, it.y, it.width, it.height) }
        // Icon and logo boxes get no colour from the config, so color always falls back to light
        // grey for them.
        config.appIcon?.let { clickable += place(box(null), it.x, it.y, it.width, it.height) }
        config.adSourceLogo?.let { clickable += place(box(null), it.x, it.y, it.width, it.height) }
        // Kept in a field so that bind can post its binding; it joins the clickable list on the
        // next line.
        config.video?.let { mediaView = place(AMPSUnifiedMediaViewStub(context), it.x, it.y, it.width, it.height) }
        mediaView?.let { clickable += it }
        config.mainTitle?.let {
            // A null height lets the text grow to its line limit while its width stays fixed in
            // dp.
            title = place(text(it.fontSize, it.color, it.maxLines, it.ellipsize), it.x, it.y, it.width, null)
        }
        config.descText?.let {
            description = place(text(it.fontSize, it.color, it.maxLines, it.ellipsize), it.x, it.y, it.width, null)
        }
        title?.let { clickable += it }
        description?.let { clickable += it }
        config.actionButton?.let {
            // The button is held to one line, and its background falls back to a fixed blue when
            // the config colour is missing or unparsable.
            actionButton = place(text(it.fontSize, it.fontColor, 1, null), it.x, it.y, it.width, it.height).apply {
                setBackgroundColor(color(it.backgroundColor, Color.rgb(25, 118, 210)))
            }
        }
        actionButton?.let { creative += it }
        config.closeIcon?.let {
            // This view is not kept in a field, so bind never overwrites its fixed label.
            place(text(null, "#FFFFFF", 1, null), it.x, it.y, it.width, it.height).apply {
                text = "Close"
                setBackgroundColor(Color.DKGRAY)
                setOnClickListener(AdCloseClickListener(this@NativeAdView, adId))
            }
        }
        // Example: a config with only a close icon returns null, because the close view is in
        // neither list.
        return if (clickable.isEmpty() && creative.isEmpty()) null else AdRenderResult(clickable, creative)
    }

    /**
     * The media view is bound once it is attached, through a posted AdTaskRunnable.
     */
    fun bind(activity: Activity?, item: AMPSUnifiedNativeItem, adId: String) {
        title?.text = item.title
        description?.text = item.desc
        actionButton?.text = item.actionButtonText
        mediaView?.let { it.post(AdTaskRunnable(item, activity, it, this, adId, 0)) }
    }

    fun sendAdEvent(adId: String, event: String) {
        NativeAdRouter.instance.unifiedAds.sendAdEvent(adId, event)
    }

    /**
     * A null width or height wraps content, and a null x or y puts the view at the left or top
     * edge. Example: x 12.0 and y 40.0 become margins of dpToPx(12.0) and dpToPx(40.0) pixels from
     * the top-left corner.
     */
    private fun <V : View> place(view: V, x: Double?, y: Double?, width: Double?, height: Double?): V {
        val params = LayoutParams(
            width?.let { DensityUtils.dpToPx(it, context) } ?: LayoutParams.WRAP_CONTENT,
            height?.let { DensityUtils.dpToPx(it, context) } ?: LayoutParams.WRAP_CONTENT
        )
        params.leftMargin = DensityUtils.dpToPx(x ?: 0.0, context)
        params.topMargin = DensityUtils.dpToPx(y ?: 0.0, context)
        addView(view, params)
        return view
    }

    private fun box(backgroundColor: String?) = View(context).apply {
        setBackgroundColor(color(backgroundColor, Color.LTGRAY))
    }

    /**
     * Any ellipsize value but 0 ends a cut line with an ellipsis.
     */
    private fun text(fontSize: Double?, textColor: String?, maxLines: Int?, ellipsize: Int?) = TextView(context).apply {
        // The textSize property takes scaled pixels, so fontSize is treated as sp.
        fontSize?.let { textSize = it.toFloat() }
        setTextColor(color(textColor, Color.BLACK))
        maxLines?.let { setMaxLines(it) }
        if (ellipsize != null && ellipsize != 0) {
            this.ellipsize = TextUtils.TruncateAt.END
        }
    }

    /**
     * A string that Color.parseColor rejects gives default instead of throwing; "#FF0000" gives
     * red.
     */
    private fun color(value: String?, default: Int) =
        value?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: default
}
