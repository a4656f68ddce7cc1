/*
 * Exercises the ad plug-in on MainActivity's engine without a Dart side. Calls go straight into
 * the "calretra_sdk" method handler with a Result that records the reply, and the toDart hook
 * records every MethodCall the plug-in sends back, in order. Views come from the engine's platform
 * view factories and are attached to the activity's content. The "Ad" and "Close" labels are found
 * by a tree search and then clicked. Each test checks the ordered event names, and sometimes the
 * arguments at a fixed position in sent.
 */
package calretra.plugin

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.support.ActivityHolder
import com.km.flutter_label_app.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import host.RunningApp
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.function.BiConsumer

/** The ad plug-in as GeneratedPluginRegistrant registers it on MainActivity's engine. */
@RunWith(RobolectricTestRunner::class)
class CalretraPluginTest {
    @get:Rule
    val app = RunningApp()
    private val controller get() = app.controller
    /**
     * Both values are read while the test object is being built, right after app, so they use the
     * activity that RunningApp provides at that moment.
     */
    private val engine = controller.get().flutterEngine
    private val content: ViewGroup = controller.get().findViewById(android.R.id.content)
    private val sent = mutableListOf<MethodCall>()

    init {
        // Every message the executor would send to Dart is recorded; the cast expects each message
        // to be a MethodCall.
        engine.dartExecutor.toDart = BiConsumer { _, message -> sent += message as MethodCall }
    }


    /** The reply, or the error's code. */
    private fun call(method: String, args: Any? = null): Any? {
        var reply: Any? = null
        (engine.dartExecutor.handlers["calretra_sdk"] as MethodChannel.MethodCallHandler).onMethodCall(
            MethodCall(method, args),
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun error(code: String, message: String?, details: Any?) { reply = code }
                override fun notImplemented() { reply = "notImplemented" }
            })
        return reply
    }

    private fun events() = sent.map { it.method }

    /**
     * The factory key is "xyz.calretra.amps/" followed by the type, and the view id is always 1.
     * After attaching the view, idling the main looper runs its posted work, so events and
     * children exist on return.
     */
    private fun embed(type: String, args: Map<String, Any?>): View {
        val view = engine.platformViewRegistry.factories["xyz.calretra.amps/$type"]!!
            .create(controller.get(), 1, args).view
        content.addView(view)
        shadowOf(Looper.getMainLooper()).idle()
        return view
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the argument, or null
     * when nothing matches.
     */
    private fun View.find(text: String): View? = when {
        this is TextView && this.text == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    /**
     * The click goes to the parent of the "Ad" label, which is the view that reports clicks.
     */
    private fun View.clickAd() = (find("Ad")!!.parent as View).performClick()

    @Test
    fun sdkInitReportsSuccess() {
        // Init answers true and emits initSuccess; afterwards the init status reads 1.
        assertEquals(true, call("AMPSAdSdk_init", mapOf("appId" to "app", "adController" to mapOf("a" to true))))
        assertEquals(listOf("initSuccess"), events())
        assertEquals(1, call("AMPSAdSdk_getInitStatus"))
    }

    @Test
    fun splashShowsOverTheActivityUntilClosed() {
        val id = mapOf("splashInstanceId" to "s1")
        assertEquals(true, call("AMPSSplashAd_create", id))
        assertEquals(true, call("AMPSSplashAd_load", id))
        assertEquals(true, call("AMPSSplashAd_showAd", id))
        content.clickAd()
        content.find("Close")!!.performClick()
        assertEquals(listOf("Splash_onLoadSuccess", "Splash_onRenderOk", "Splash_onAdShow", "Splash_onAdClicked",
            "Splash_onAdClosed"), events())
        // sent[2] is Splash_onAdShow, and it carries the same instance-id map the calls used.
        assertEquals(id, sent[2].arguments)
        // Closing removes the container that is tagged with the instance id.
        assertNull(content.findViewWithTag("splash_main_container_tag_s1"))
        call("AMPSSplashAd_destroy", id)
        // After destroy, the instance is no longer ready.
        assertEquals(false, call("AMPSSplashAd_isReadyAd", id))
    }

    @Test
    fun interstitialShowsOverTheActivityUntilClosed() {
        val id = mapOf("adInstanceId" to "i1")
        call("AMPSInterstitial_create", id)
        call("AMPSInterstitial_load", id)
        assertEquals(true, call("AMPSInterstitial_isReadyAd", id))
        call("AMPSInterstitial_showAd", id)
        content.find("Close")!!.performClick()
        assertEquals(listOf("Interstitial_onLoadSuccess", "Interstitial_onRenderOk", "Interstitial_onAdShow",
            "Interstitial_onAdClosed"), events())
        // sent[3] is Interstitial_onAdClosed, again carrying the instance-id map.
        assertEquals(id, sent[3].arguments)
    }

    @Test
    fun rewardedVideoRewardsWhenClosed() {
        val id = mapOf("adInstanceId" to "r1")
        call("AMPSRewardVideo_create", id)
        call("AMPSRewardVideo_load", id)
        call("AMPSRewardVideo_showAd", id)
        content.find("Close")!!.performClick()
        assertEquals(listOf("RewardedVideo_onLoadSuccess", "RewardedVideo_onAdCached", "RewardedVideo_onAdShow",
            "RewardedVideo_onVideoPlayEnd", "RewardedVideo_onAdReward", "RewardedVideo_onAdClosed"), events())
        // sent[4] is RewardedVideo_onAdReward, and its isRewardValid is true when the ad is closed
        // after playing.
        assertEquals(true, sent[4].argument("isRewardValid"))
    }

    @Test
    fun bannerViewShowsTheLoadedBanner() {
        val id = mapOf("adInstanceId" to "b1")
        call("AMPSBanner_create", id)
        call("AMPSBanner_load", id)
        embed("banner_view_id", id).clickAd()
        call("AMPSBanner_destroy", id)
        // The ad is destroyed without being closed, so no closed event follows the click, and the
        // instance is no longer ready.
        assertEquals(listOf("Banner_onLoadSuccess", "Banner_onAdShow", "Banner_onAdClicked"), events())
        assertEquals(false, call("AMPSBanner_isReadyAd", id))
    }

    @Test
    fun splashViewShowsTheLoadedSplashAboveItsBottom() {
        val id = mapOf("splashInstanceId" to "s2")
        call("AMPSSplashAd_create", id)
        call("AMPSSplashAd_load", id)
        // The bottom area is a nested map: a parent of height 60 holding one text child whose
        // label must end up visible.
        val bottom = mapOf("type" to "parent", "height" to 60.0, "children" to listOf(mapOf("type" to "text", "text" to "Brand")))
        val view = embed("splash_view_id", id + ("SplashBottomView" to bottom))
        assertEquals("Splash_onAdShow", events().last())
        assertEquals(View.VISIBLE, view.find("Brand")!!.visibility)
    }

    @Test
    fun nativeViewShowsItsAdById() {
        assertEquals(true, call("AMPSNative_load", mapOf("adInstanceId" to "n1")))
        // The first event, AMPSNative_loadOk, lists the loaded ad ids; the view is built for the
        // first one.
        val adId = sent[0].argument<List<String>>("adIds")[0]
        embed("native_view_id", mapOf("adId" to adId, "adInstanceId" to "n1")).find("Close")!!.performClick()
        assertEquals(listOf("AMPSNative_loadOk", "AMPSNative_onRenderSuccess", "AMPSNative_onAdShow",
            "AMPSNative_SizeUpdate", "AMPSNative_onAdClosed"), events())
        // The last event, AMPSNative_onAdClosed, carries both the instance id and the ad id.
        assertEquals(mapOf("adInstanceId" to "n1", "adId" to adId), sent.last().arguments)
    }

    @Test
    fun drawViewShowsItsAdUntilDestroyed() {
        val id = mapOf("adInstanceId" to "d1")
        call("AMPSDraw_load", id)
        val adId = sent[0].argument<List<String>>("adIds")[0]
        embed("draw_view_id", id + ("adId" to adId)).clickAd()
        assertEquals(listOf("Draw_onLoadSuccess", "Draw_onRenderSuccess", "Draw_onAdShow", "Draw_onVideoPlayStart",
            "Draw_SizeUpdate", "Draw_onAdClicked"), events())
        call("AMPSDraw_destroy", id)
        // After destroy, a view built for the same adId contains no "Ad" label.
        assertNull(embed("draw_view_id", mapOf("adId" to adId)).find("Ad"))
    }

    @Test
    fun unifiedViewLaysOutAndBindsItsAd() {
        call("AMPSUnified_load", mapOf("adInstanceId" to "u1"))
        val adId = sent[0].argument<List<String>>("adIds")[0]
        // The unified layout is a tree of typed parts: a title, a video 50 high and a close icon,
        // all under one parent.
        val parts = listOf(mapOf("type" to "mainTitle"), mapOf("type" to "video", "height" to 50.0), mapOf("type" to "closeIcon"))
        val view = embed("unified_view_id", mapOf("adId" to adId, "unifiedWidget" to mapOf("type" to "parent", "children" to parts)))
        view.find("Ad")!!.performClick()
        view.find("Close")!!.performClick()
        assertEquals(listOf("AMPSUnified_loadOk", "AMPSUnified_onAdShow", "AMPSUnified_onAdExposure",
            "AMPSUnified_onVideoPlayStart", "AMPSUnified_onAdClicked", "AMPSUnified_onAdClosed"), events())
        assertEquals(mapOf("adInstanceId" to "u1", "adId" to adId), sent.last().arguments)
    }

    @Test
    fun unknownIdsAndShowsBeforeLoadAreErrors() {
        // Unknown instances and a show before any load each fail with a fixed error code, and no
        // event is sent to Dart for any of them.
        assertEquals("LOAD_FAILED", call("AMPSSplashAd_load", mapOf("splashInstanceId" to "none")))
        assertEquals("SHOW_FAILED", call("AMPSInterstitial_showAd", mapOf("adInstanceId" to "none")))
        call("AMPSRewardVideo_create", mapOf("adInstanceId" to "r2"))
        // A reward video that was created but never loaded fails with "-1000" rather than
        // SHOW_FAILED.
        assertEquals("-1000", call("AMPSRewardVideo_showAd", mapOf("adInstanceId" to "r2")))
        call("AMPSSplashAd_create", mapOf("splashInstanceId" to "s3"))
        assertEquals("SHOW_FAILED", call("AMPSSplashAd_showAd", mapOf("splashInstanceId" to "s3")))
        assertNull(content.findViewWithTag("splash_main_container_tag_s3"))
        assertEquals("INVALID_ARGS", call("AMPSUnified_load", emptyMap<String, Any>()))
        assertEquals("notImplemented", call("AMPSSplashAd_unknown"))
        assertEquals(listOf<String>(), events())
    }

    @Test
    fun withoutAnActivityNothingLoadsOrShows() {
        val id = mapOf("adInstanceId" to "r3")
        call("AMPSRewardVideo_create", id)
        call("AMPSRewardVideo_load", id)
        // Clearing the held activity makes the later show fail, makes init fail for lack of a
        // context, and makes each load fail, banner creation included.
        ActivityHolder.activityRef = null
        assertEquals("SHOW_FAILED", call("AMPSRewardVideo_showAd", id))
        assertEquals("CONTEXT_UNAVAILABLE", call("AMPSAdSdk_init", mapOf("appId" to "app")))
        assertEquals("LOAD_FAILED", call("AMPSBanner_create", mapOf("adInstanceId" to "b2")))
        assertEquals("LOAD_FAILED", call("AMPSNative_load", mapOf("adInstanceId" to "n2")))
        assertEquals("LOAD_FAILED", call("AMPSDraw_load", mapOf("adInstanceId" to "d2")))
    }
}
