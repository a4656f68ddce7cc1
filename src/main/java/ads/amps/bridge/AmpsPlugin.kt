/*
 * Routes each method call that arrives on a Flutter MethodChannel by its name into a group: SDK
 * setup, splash, interstitial, native, rewarded video, banner or draw. Each group is matched
 * against a name set from ChannelMethodGroups. In the splash, interstitial, rewarded-video and
 * banner groups, a create call builds an ad object from the current Activity and the request
 * parameters. It stores that object in the group's shared holder map under an instance id that
 * Dart supplies, and later calls find it by that id to load, show, query or destroy it. So create
 * has to come before the other calls for an id, and after destroy removes the id, later lookups
 * find nothing. Native and draw calls go whole to their routers, and dispatchCall sends calls back
 * to Dart through the channel field on the main thread.
 */
package ads.amps.bridge

import calretra.model.ChannelMethodGroups
import calretra.model.PrivacyConfigAdapter
import calretra.model.RequestParamsFactory
import calretra.model.SplashBottomModule
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import app.support.ActivityHolder
import app.support.DensityUtils
import app.support.SplashBottomModuleMapper
import app.support.SplashBottomViewFactory
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import xyz.calretra.amps.AMPSSDK
import xyz.calretra.amps.ad.banner.AMPSBannerAd
import xyz.calretra.amps.ad.interstitial.AMPSInterstitialAd
import xyz.calretra.amps.ad.reward.AMPSRewardVideoAd
import xyz.calretra.amps.ad.splash.AMPSSplashAd
import xyz.calretra.amps.init.AMPSInitConfig
import xyz.calretra.common.v2.gsonlite.Gson
import xyz.calretra.common.v2.log.SDKLog

/**
 * Keeps no per-call state of its own: ad objects live in ServiceHolder, SplashManager and the
 * event hubs, so that one handler object can serve the whole channel.
 */
class AmpsPlugin : MethodChannel.MethodCallHandler {

    /**
     * Assigned from outside this class; while it is null, the safe call in dispatchCall turns
     * every dispatch into a no-op rather than an exception.
     */
    var channel: MethodChannel? = null


    /**
     * Each branch ends in one reply on result, either success, error or notImplemented, or hands
     * result to a router that replies. Flutter's MethodChannel expects one reply per call, so the
     * early returns after each error stop a failed check from falling through to a second reply.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

        // The groups are tested with `in` in source order, so a name found in two sets is taken by
        // the earlier branch. A name found in no set falls to the final else and gets
        // notImplemented.
        when (call.method) {

            in ChannelMethodGroups.sdkMethods -> {
                // The holder is used here only to build InitResultCallback, which receives the
                // outcome of AMPSSDK.init.
                val holder = ServiceHolder.instance
                when (call.method) {
                    "AMPSAdSdk_init" -> {
                        val activity: Activity? = ActivityHolder.getActivity()
                        // The cast is unchecked, so any Map sent from Dart passes. A missing or
                        // non-map argument gives null and leads to one of the error replies below.
                        val args = call.arguments as? Map<String, Any>
                        if (activity != null && args != null) {
                            // An isMediation that is missing or not a Boolean falls back to false.
                            val isMediation = when (val mediation = args.get("isMediation")) {
                                is Boolean -> mediation
                                else -> false
                            }

                            // An appId that is missing or not a String becomes an empty string
                            // instead of failing the call. For example, {"appId": 123} still
                            // builds a config and still attempts init.
                            val appIdValue: String = when (val appId = args.get("appId")) {
                                is String -> appId
                                else -> ""
                            }

                            // The builder is created with the appId already set, and every
                            // optional key below is applied to this same builder before build().
                            val builder = AMPSInitConfig.Builder().also { it.setAppId(appIdValue) }
                            // Each optional key is applied only when it is present and has the
                            // expected type; a wrong type is skipped without any error. For
                            // example, the string "true" under _isDebugSetting leaves the
                            // builder's debug-log default in place, while the Boolean true turns
                            // it on.
                            with(args) {
                                get("appName")?.let { name -> if (name is String) builder.setAppName(name) }
                                get("_isDebugSetting")?.let { debug -> if (debug is Boolean) builder.openDebugLog(debug) }
                                get("optionInfo")?.let { optInfo -> if (optInfo is String) builder.setOptionInfoMap(optInfo) }
                                get("province")?.let { province -> if (province is String) builder.setProvince(province) }
                                get("city")?.let { city -> if (city is String) builder.setCity(city) }
                                get("region")?.let { region -> if (region is String) builder.setRegion(region) }
                                get("userId")?.let { userId -> if (userId is String) builder.setUserId(userId) }
                                get("customGAID")?.let { customGAID -> if (customGAID is String) builder.setCustomGAID(customGAID) }
                                get("_isUseHttps")?.let { isHttps -> if (isHttps is Boolean) builder.setIsUseHttps(isHttps) }
                                get("isUseSplashPunchLine")?.let { isUse ->
                                    if (isUse is Boolean) {
                                    }
                                }
                                get("extensionParam")?.let { params -> if (params is Map<*, *>) builder.setLocalExtraMap(params) }

                                get("adController")?.let { p ->
                                    if (p is Map<*, *>) {
                                        // The raw adController map is wrapped in
                                        // PrivacyConfigAdapter, which is the form the builder
                                        // accepts as its privacy configuration.
                                        builder.setAMPSPrivacyConfig(PrivacyConfigAdapter(p))
                                    }
                                }
                                get("testModel")?.let { p ->
                                    if (p is Boolean) {
                                    }
                                }
                            }


                            // When build() returns null, AMPSSDK.init is skipped, so
                            // InitResultCallback gets no init outcome for this call.
                            val config = builder.build()
                            val listener = InitResultCallback(holder)
                            if (config != null) {
                                // The init outcome is reported later through
                                // InitResultCallback. This reply says only that the call was
                                // accepted, and it is success(true) whether or not build()
                                // returned a config.
                                AMPSSDK.init(activity, config, listener)
                            }
                            result.success(true);
                        } else {
                            // The activity check comes first: if the activity and the arguments
                            // are both missing, Dart receives CONTEXT_UNAVAILABLE, not
                            // INVALID_ARGUMENTS.
                            if (activity == null) {
                                result.error("CONTEXT_UNAVAILABLE", "Android context is not available.", null)
                            } else {
                                // This branch is reached only when an activity exists but the
                                // arguments did not cast to a map.
                                result.error("INVALID_ARGUMENTS","Initialization arguments are missing or invalid.",null)
                            }
                        }

                    }

                    "AMPSAdSdk_getInitStatus" -> {
                        // Only the numeric code of the status goes back to Dart, because the
                        // standard message codec cannot encode the SDK's status object itself.
                        val originalStatus = AMPSSDK.sdkInitStatus()
                        result.success(originalStatus.code);
                    }

                    "AMPSAdSdk_setLogLevel" -> {
                        // The bare argument is compared with the value of each SDKLog.LOG_LEVEL. A
                        // number that matches none leaves the current level unchanged.
                        val levelValue = call.arguments ?: null
                        levelValue?.let { args ->
                            val foundLevel: SDKLog.LOG_LEVEL? =
                                SDKLog.LOG_LEVEL.values().firstOrNull { it.value == args as Int }
                            foundLevel?.let {
                                SDKLog.setLogLevel(foundLevel)
                            }
                        }
                        // The reply is success(null) whether a level was found or not, so Dart
                        // cannot tell that an unknown number was ignored.
                        result.success(null);
                    }

                    "AMPSAdSdk_getSdkVersion" -> {
                        // The SDK version is returned to Dart without change.
                        result.success(AMPSSDK.getSdkVersion());
                    }

                    "AMPSAdSdk_setPersonalRecommend" -> {
                        val isAllow = call.arguments ?: null
                        // For this method Dart sends a bare Boolean, not a map, which is why the
                        // whole argument is used as the flag.
                        AMPSSDK.setPersonalRecommend(isAllow as Boolean)
                        //No return val
                        result.success(null);
                    }

                    else -> result.notImplemented()
                }
            }

            in ChannelMethodGroups.splashMethods -> {
                // The splash calls share SplashManager.INSTANCE.entries, a map from
                // splashInstanceId to its AMPSSplashAd.
                val holder = SplashManager.INSTANCE
                var id: Any? = null
                var splashInstanceIdTag: String? = null
                // The id is read once before dispatch so that every splash branch can use it. An
                // id that is missing or not a String leaves splashInstanceIdTag null. showAd,
                // destroy and load check for that null, while the query methods pass it straight
                // to the map lookup.
                with(call.arguments) {
                    if (this is Map<*, *>) {
                        id = this.get("splashInstanceId")
                        splashInstanceIdTag = id as? String
                    }
                }
                when (call.method) {
                    "AMPSSplashAd_create" -> {
                        val activity: Activity? = ActivityHolder.getActivity()
                        if (activity == null) {
                            result.error("LOAD_FAILED", "Activity not available for loading splash ad.", null)
                            return
                        }
                        // create reads the arguments again, into locals that shadow the outer
                        // ones.
                        val arguments: Map<String, Any> = call.arguments as? Map<String, Any> ?: emptyMap()
                        val splashInstanceIdTag = arguments["splashInstanceId"] as? String
                        // Unlike the other splash calls, create also rejects an empty id, so "" is
                        // refused here with INVALID_ARGS.
                        if (splashInstanceIdTag.isNullOrEmpty()) {
                            result.error("INVALID_ARGS", "splashInstanceId is required", null)
                            return
                        }
                        // RequestParamsFactory is given the whole argument map, including the
                        // splashInstanceId key.
                        val requestParameters = RequestParamsFactory.create(activity,arguments)

                        try {
                            // Assigning to an id that is already stored replaces the old entry
                            // without calling destroy on it. The listener is given the same holder
                            // and id as the stored ad.
                            holder.entries[splashInstanceIdTag] =  AMPSSplashAd(
                                    activity,
                                    requestParameters,
                                    SplashLoadListener(holder, splashInstanceIdTag)
                                )

                            // success(true) means only that the ad object was constructed; loadAd
                            // is called only by AMPSSplashAd_load.
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("LOAD_EXCEPTION", "Error loading splash ad: ${e.message}", e.toString())
                        }
                    }

                    "AMPSSplashAd_showAd" -> {
                        // showAd needs an id, a stored ad, an Activity and a content view, checked
                        // in that order, and each missing one gets its own error message.
                        if (splashInstanceIdTag == null) {
                            result.error("INVALID_ARGS", "splashInstanceId is required", null)
                            return
                        }
                        var ampsSplashAd = holder.entries.get(splashInstanceIdTag) as? AMPSSplashAd
                        val activity: Activity? = ActivityHolder.getActivity()
                        if (ampsSplashAd == null) {
                            result.error("SHOW_FAILED", "Splash ad not loaded.", null)
                            return
                        }
                        if (activity == null) {
                            result.error("SHOW_FAILED", "Activity not available for showing splash ad.", null)
                            return
                        }
                        // The tag includes the instance id; for example, id "a1" gives
                        // splash_main_container_tag_a1. Each splash instance therefore has one
                        // overlay container that the cleanup code below can find again by its tag.
                        val dynamicSplashContainerTag = "splash_main_container_tag_${splashInstanceIdTag!!}"
                        // android.R.id.content is the Activity's content root. The overlay
                        // container is added to it last, so it is drawn above the views already
                        // there.
                        val contentView: ViewGroup? = activity.findViewById(android.R.id.content)
                        if (contentView == null) {
                            result.error("SHOW_FAILED", "Could not get contentView to show ad.", null)
                            return
                        }

                        try {
                            // 尝试移除可能已存在的同名 View
                            val existingView: View? = contentView.findViewWithTag(dynamicSplashContainerTag)
                            // Removing an old container with the same tag stops repeated showAd
                            // calls for one id from stacking overlays on top of each other.
                            existingView?.let {
                                contentView.removeView(it)
                            }

                            // 1. 创建一个覆盖整个Activity的RelativeLayout容器
                            val mainAdContainer = RelativeLayout(activity)
                            mainAdContainer.tag = dynamicSplashContainerTag // Tag 用于标识和移除
                            // MATCH_PARENT in both directions makes the overlay cover the whole
                            // content area.
                            mainAdContainer.layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )

                            // splashBottomView stays null when the arguments hold neither a
                            // SplashBottomView map nor a type of "parent", and the mapper below
                            // then receives null.
                            var splashBottomView: Map<String, Any?>? = null
                            with(call.arguments) {
                                if (this is Map<*, *>) {
                                    // 尝试从 Map.get("SplashBottomView") 解析底部组件参数
                                    splashBottomView = this.get("SplashBottomView") as? Map<String, Any?>

                                    // 如果 "SplashBottomView" 不存在或不是Map，且 type 为 "parent"，则直接使用当前参数
                                    if (splashBottomView == null && this.get("type") == "parent") {
                                        splashBottomView = this as Map<String, Any?>
                                    }
                                }
                            }
                            // When the mapper returns null, no bottom view is built and the ad
                            // placeholder fills the whole container.
                            val parsedSplashBottomModule: SplashBottomModule? = SplashBottomModuleMapper.fromMap(splashBottomView)
                            var bottomWidgetView: View? = null
                            // bottomViewActualId stays NO_ID unless a bottom view is actually
                            // created and added, and the ABOVE rule further down depends on that.
                            var bottomViewActualId = View.NO_ID

                            // 将 bottomWidgetView (如果创建成功) 显示在底部
                            parsedSplashBottomModule?.let {
                                val bottomHeight = parsedSplashBottomModule!!.height
                                // A height of zero or less means no bottom view. The height is in
                                // dp and is converted to pixels by DensityUtils.dpToPx for the
                                // layout params.
                                if (bottomHeight > 0) {
                                    val createdBottomView =
                                        SplashBottomViewFactory.createSplashBottomLayout(activity, parsedSplashBottomModule!!)
                                    // The factory may return null, and then the ad area keeps the
                                    // full height.
                                    if (createdBottomView != null) {
                                        bottomWidgetView = createdBottomView
                                        val bottomParams = RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.MATCH_PARENT,
                                            DensityUtils.dpToPx(bottomHeight, activity)
                                        )
                                        // The bottom view is pinned to the bottom edge of the
                                        // overlay, with the full width and the converted height.
                                        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                                        bottomWidgetView?.layoutParams = bottomParams
                                        // RelativeLayout rules refer to siblings by id, so the
                                        // bottom view must have a generated id before the
                                        // placeholder can be placed ABOVE it.
                                        bottomWidgetView?.id = View.generateViewId() // 生成唯一 ID
                                        bottomViewActualId = bottomWidgetView?.id ?: View.NO_ID

                                        mainAdContainer.addView(bottomWidgetView)
                                    }
                                }
                            }

                            val adPlaceholderView = FrameLayout(activity)
                            val adViewParams = RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT
                            )
                            // The ABOVE rule is added only when the bottom view really sits in
                            // this container with a real id; otherwise the placeholder fills the
                            // container, as the comment below notes.
                            if (bottomWidgetView != null && bottomWidgetView?.parent == mainAdContainer && bottomViewActualId != View.NO_ID) {
                                adViewParams.addRule(RelativeLayout.ABOVE, bottomViewActualId)
                            }
                            // 如果没有底部组件，广告占满父容器
                            adPlaceholderView.layoutParams = adViewParams
                            mainAdContainer.addView(adPlaceholderView) // ADD 到主容器中

                            // The container is attached before readiness is checked, which is why
                            // the not-ready branch has to remove it again.
                            contentView.addView(mainAdContainer) // 将整个构建好的容器添加到 contentView

                            // The ad is drawn inside adPlaceholderView, so it gets whatever space
                            // the bottom view leaves. success(true) is sent only after show has
                            // been called.
                            if (ampsSplashAd.isReady()) {
                                ampsSplashAd.show(adPlaceholderView) // show {...} 在 adPlaceholderView 中
                                result.success(true)
                            } else {
                                contentView.removeView(mainAdContainer) // 清理刚添加的
                                result.error("SHOW_FAILED", "Splash ad not ready to be shown.", null)
                            }

                        } catch (e: Exception) {
                            // 确保在异常情况下也尝试移除可能已添加的视图
                            contentView.findViewWithTag<View>(dynamicSplashContainerTag)?.let {
                                contentView.removeView(it)
                            }
                            // The catch has already removed any overlay found by the tag, so a
                            // failed show leaves no empty container on screen.
                            result.error("SHOW_EXCEPTION", "Error showing splash ad: ${e.message}", e.toString())
                        }
                    }

                    "AMPSSplashAd_preLoad" -> {
                        // When no ad is stored for the id, preLoad is not called, yet the reply is
                        // still success(null). addPreLoadAdInfo below works the same way.
                        val ampsSplashAd = holder.entries.get(splashInstanceIdTag) as? AMPSSplashAd
                        ampsSplashAd?.preLoad()
                        result.success(null)
                    }

                    "AMPSSplashAd_isReadyAd" -> {
                        val ampsSplashAd = holder.entries.get(splashInstanceIdTag) as? AMPSSplashAd
                        // isReady defaults to false when no ad is stored for the id, so Dart gets
                        // false rather than null.
                        var isReady: Boolean? = false
                        ampsSplashAd?.let { ampsSplashAd ->
                            isReady = ampsSplashAd.isReady()
                        } // 如果广告不存在，默认未准备好
                        result.success(isReady)

                    }

                    "AMPSSplashAd_getECPM" -> {
                        val ampsSplashAd = holder.entries.get(splashInstanceIdTag) as? AMPSSplashAd
                        // An unknown id reports an eCPM of 0, which Dart cannot tell apart from a
                        // real value of 0.
                        var ecpm : Int= 0
                        ampsSplashAd?.let { ampsSplashAd ->
                            ecpm = ampsSplashAd.getEcpm()
                        }
                        result.success(ecpm)
                    }

                    "AMPSSplashAd_addPreLoadAdInfo" -> {
                        val ampsSplashAd = holder.entries.get(splashInstanceIdTag) as? AMPSSplashAd
                        ampsSplashAd?.let {
                            it.addPreLoadAdInfo()
                        }
                        result.success(null)
                    }

                    "AMPSSplashAd_getSeatId" -> {
                        val ampsSplashAd = holder.entries.get(splashInstanceIdTag) as? AMPSSplashAd
                        // When no ad is stored for the id, the seat id reply is null.
                        result.success(ampsSplashAd?.seatId ?: null)
                    }

                    "AMPSSplashAd_getMediaExtraInfo" -> {
                        val ampsSplashAd = holder.entries.get(splashInstanceIdTag) as? AMPSSplashAd
                        var mediaInfoJson : String? = null
                        ampsSplashAd?.let {
                            val mediaInfo: Map<String, Any>? = it.mediaExtraInfo
                            mediaInfo?.let{
                                // mediaExtraInfo is turned into a JSON string with Gson, so Dart
                                // receives a single String. The reply is null when there is no ad
                                // or the ad has no info.
                                mediaInfoJson = Gson().toJson(mediaInfo)
                            }
                        }
                        result.success(mediaInfoJson)
                    }

                    "AMPSSplashAd_destroy" -> {
                        if (splashInstanceIdTag != null) {
                            // The entry is removed from the map before destroy, so later calls
                            // with this id find no ad. removeSplashView is then called with the id
                            // whether or not an ad was stored.
                            val ampsSplashAd =  holder.entries.remove(splashInstanceIdTag) as? AMPSSplashAd
                            ampsSplashAd?.let {
                                it.destroy()
                            }
                            SplashManager.removeSplashView(splashInstanceIdTag)
                        }
                        // destroy replies success(null) even when the id is null and nothing was
                        // done.
                        result.success(null)
                    }

                    "AMPSSplashAd_load" -> {
                        // load requires both an id and a stored ad, while preLoad simply succeeds
                        // when either is missing.
                        if (splashInstanceIdTag != null) {
                            val ampsSplashAd = holder.entries.get(splashInstanceIdTag) as? AMPSSplashAd
                            if (ampsSplashAd == null) {
                                result.error("LOAD_FAILED", "Splash ad instance not found: $splashInstanceIdTag", null)
                                return
                            }
                            // success(true) is sent as soon as loadAd returns.
                            ampsSplashAd.loadAd()
                            result.success(true)
                        } else {
                            result.error("INVALID_ARGS", "splashInstanceId is required", null)
                            return
                        }
                    }
                    else -> result.notImplemented()
                }
            }

            in ChannelMethodGroups.interstitialMethods -> {
                // Interstitial ads are stored in InterstitialEventHub.instance.instances under
                // their adInstanceId. Every call except create gets that id from
                // InterstitialEventHub.getAdInstanceId.
                val holder = InterstitialEventHub.instance
                when (call.method) {
                    "AMPSInterstitial_create" -> {
                        val activity: Activity? =  ActivityHolder.getActivity()
                        if (activity == null) {
                            result.error( "LOAD_FAILED", "Activity not available for loading Interstitial ad.",null)
                            return
                        }
                        // Here the parsing, RequestParamsFactory and the constructor all run
                        // inside the try, so any exception among them is reported as
                        // LOAD_EXCEPTION.
                        try {
                            val arguments: Map<String, Any> = call.arguments as? Map<String, Any> ?: emptyMap()
                            val adInstanceIdTag = arguments["adInstanceId"] as? String

                            // An empty id is rejected like a missing one, but with the code
                            // LOAD_FAILED rather than the INVALID_ARGS that splash uses.
                            if (adInstanceIdTag.isNullOrEmpty()) {
                                result.error( "LOAD_FAILED", "adInstanceId missing", null)
                                return
                            }
                            val requestParameters = RequestParamsFactory.create(activity, arguments)
                            val listener = InterstitialLoadListener(holder, adInstanceIdTag)

                            val interstitialAd = AMPSInterstitialAd(activity, requestParameters, listener)
                            // Storing under an id that already has an ad replaces the old entry
                            // without calling destroy on it.
                            holder.instances[adInstanceIdTag] = interstitialAd
                            // As with splash, success(true) means only that the ad object was
                            // constructed, not that an ad was loaded.
                            result.success( true)

                        } catch (e: Exception) {
                            result.error( "LOAD_EXCEPTION", "Error loading Interstitial ad: ${e.message}", e.toString())
                        }

                    }
                    "AMPSInterstitial_load" -> {
                        // When no ad is stored for the id, loadAd is skipped but the reply is
                        // still success(true).
                        val adInstanceIdTag = InterstitialEventHub.getAdInstanceId(call)
                        val interstitialAd = holder.instances[adInstanceIdTag] as? AMPSInterstitialAd

                        interstitialAd?.loadAd()
                        result.success(true)
                    }

                    "AMPSInterstitial_showAd" -> {
                        val activity: Activity? = ActivityHolder.getActivity()
                        val adInstanceIdTag = InterstitialEventHub.getAdInstanceId(call)
                        val interstitialAd = holder.instances[adInstanceIdTag] as? AMPSInterstitialAd

                        // Only a missing ad leads to SHOW_FAILED here. Readiness is not checked
                        // before show, unlike the rewarded-video path.
                        if (interstitialAd == null) {
                            result.error( "SHOW_FAILED", "InterstitiaAd ad not loaded.", null)
                            return
                        }
                        interstitialAd.show(activity)
                        result.success(null)
                    }

                    "AMPSInterstitial_preLoad" -> {
                        val adInstanceIdTag = InterstitialEventHub.getAdInstanceId(call)
                        val interstitialAd = holder.instances[adInstanceIdTag] as? AMPSInterstitialAd
                        interstitialAd?.preLoad()
                        result.success(null)
                    }

                    "AMPSInterstitial_isReadyAd" -> {
                        val adInstanceIdTag = InterstitialEventHub.getAdInstanceId(call)
                        val interstitialAd = holder.instances[adInstanceIdTag] as? AMPSInterstitialAd
                        // isReady stays false when no interstitial is stored for the id.
                        var isReady: Boolean =  false
                        interstitialAd?.let{ ad ->
                            isReady = ad.isReady()
                        }
                        result.success(isReady)
                    }

                    "AMPSInterstitial_getECPM" -> {
                        val adInstanceIdTag = InterstitialEventHub.getAdInstanceId(call)
                        val interstitialAd = holder.instances[adInstanceIdTag] as? AMPSInterstitialAd
                        // An unknown id gives an eCPM of 0.
                        var ecpm = 0

                        interstitialAd?.let {
                            ecpm = it.getEcpm()
                        }
                        result.success(ecpm)
                    }

                    "AMPSInterstitial_addPreLoadAdInfo" -> {
                        val adInstanceIdTag = InterstitialEventHub.getAdInstanceId(call)
                        val interstitialAd = holder.instances[adInstanceIdTag] as? AMPSInterstitialAd
                        interstitialAd?.let{
                            it.addPreLoadAdInfo()
                        }
                        result.success(null)
                    }

                    "AMPSInterstitial_getSeatId" -> {
                        val adInstanceIdTag = InterstitialEventHub.getAdInstanceId(call)
                        val interstitialAd = holder.instances[adInstanceIdTag] as? AMPSInterstitialAd

                        // seatId is null when no interstitial is stored for the id.
                        result.success(interstitialAd?.seatId ?: null)
                    }

                    "AMPSInterstitial_getMediaExtraInfo" -> {
                        val adInstanceIdTag = InterstitialEventHub.getAdInstanceId(call)
                        val interstitialAd = holder.instances[adInstanceIdTag] as? AMPSInterstitialAd
                        var mediaInfoJson : String? = null
                        interstitialAd?.let {
                           val mediaInfo: Map<String, Any>? = it.mediaExtraInfo
                            mediaInfo?.let{
                                // The media info map is sent as one JSON string, or as null when
                                // there is no ad or no info.
                                mediaInfoJson = Gson().toJson(mediaInfo)
                            }
                        }
                        result.success(mediaInfoJson)
                    }

                    "AMPSInterstitial_destroy" -> {
                        val adInstanceIdTag = InterstitialEventHub.getAdInstanceId(call)
                        // getAdInstanceId may return null; then nothing is removed or destroyed,
                        // and the reply is still success(null).
                        if(adInstanceIdTag != null){
                            val interstitialAd = (holder.instances.remove(adInstanceIdTag) as? AMPSInterstitialAd)
                            interstitialAd?.let {
                                it.destroy()
                            }
                        }
                        result.success(null)
                    }

                    else -> result.notImplemented()
                }
            }

            in ChannelMethodGroups.nativeAdMethods -> {
                // Native ad methods are handled entirely inside NativeAdRouter, which sends its own
                // reply.
                NativeAdRouter.instance.handle(call, result)
            }

            in ChannelMethodGroups.rewardVideoMethods -> {
                // Rewarded-video ads are stored in RewardedVideoEventHub.instance.instances and
                // looked up through RewardedVideoEventHub.getAdInstanceId.
                val holder = RewardedVideoEventHub.instance
                when (call.method) {
                    "AMPSRewardVideo_create" -> {
                        val activity: Activity? = ActivityHolder.getActivity()

                        if (activity == null) {
                            result.error( "LOAD_FAILED", "Activity not available for loading splash ad.",null)
                            return
                        }

                        val arguments: Map<String, Any> = call.arguments as? Map<String, Any> ?: emptyMap()
                        val adInstanceIdTag = arguments["adInstanceId"] as? String

                        // A missing or empty adInstanceId is rejected with LOAD_FAILED, before
                        // RequestParamsFactory runs.
                        if (adInstanceIdTag.isNullOrEmpty()) {
                            result.error( "LOAD_FAILED", "adInstanceId missing", null)
                            return
                        }
                        val requestParameters = RequestParamsFactory.create(activity, arguments)
                        holder.instances[adInstanceIdTag] = AMPSRewardVideoAd(activity,requestParameters, RewardedVideoLoadListener(holder, adInstanceIdTag))
                        // Rewarded create replies success(null), whereas interstitial and banner
                        // create reply true, so Dart must not treat the value as a flag.
                        result.success(null)
                    }

                    "AMPSRewardVideo_load" -> {
                        // Only load is wrapped in a try in this group. A missing id or missing ad
                        // still replies success(true) without calling loadAd.
                        try {
                            val adInstanceIdTag = RewardedVideoEventHub.getAdInstanceId(call)
                            val ampsRewardedAd = holder.instances[adInstanceIdTag] as? AMPSRewardVideoAd
                            ampsRewardedAd?.loadAd()
                            result.success(true)

                        } catch (e: Exception) {
                            result.error("LOAD_EXCEPTION", "Error loading Rewarded ad: ${e.message}", e.toString())
                        }
                    }

                    "AMPSRewardVideo_showAd" -> {
                        val activity: Activity? = ActivityHolder.getActivity()
                        val adInstanceIdTag = RewardedVideoEventHub.getAdInstanceId(call)
                        val ampsRewardedAd = holder.instances[adInstanceIdTag] as? AMPSRewardVideoAd

                        if (ampsRewardedAd == null) {
                            result.error("SHOW_FAILED", "Rewarded ad not loaded.", null)
                            return
                        }
                        // show needs both an Activity and isReady(). The not-ready case replies
                        // with the code "-1000", and success(null) is sent only after show has
                        // been called.
                        if (activity != null) {
                            if (ampsRewardedAd.isReady()) {
                                ampsRewardedAd.show(activity)
                            } else {
                                result.error( "-1000", "ad not isLoaded", "Rewarded not loaded")
                                return
                            }
                            result.success(null)
                        } else {
                            result.error("SHOW_FAILED", "Activity not available for showing rewarded ad.", null)
                        }
                    }

                    "AMPSRewardVideo_isReadyAd" -> {
                        val adInstanceIdTag = RewardedVideoEventHub.getAdInstanceId(call)
                        val ampsRewardedAd = holder.instances[adInstanceIdTag] as? AMPSRewardVideoAd
                        // Unlike the other groups, an unknown id gives null here rather than
                        // false, so Dart can receive true, false or null.
                        result.success( ampsRewardedAd?.isReady() ?: null)
                    }

                    "AMPSRewardVideo_getECPM" -> {
                        val adInstanceIdTag = RewardedVideoEventHub.getAdInstanceId(call)
                        val ampsRewardedAd = holder.instances[adInstanceIdTag] as? AMPSRewardVideoAd
                        // An unknown id gives an eCPM of 0.
                        var ecpm = 0
                        ampsRewardedAd?.let {
                            ecpm = it.getEcpm()
                        }
                        result.success(ecpm)
                    }

                    "AMPSRewardVideo_preLoad" -> {
                        // The id is looked up inline. When no ad is stored for it, preLoad is
                        // skipped and the reply is still success(null).
                        val ampsRewardedAd = holder.instances[RewardedVideoEventHub.getAdInstanceId(call)] as? AMPSRewardVideoAd
                        ampsRewardedAd?.let{
                            it.preLoad()
                        }
                        result.success(null)
                    }

                    "AMPSRewardVideo_addPreLoadAdInfo" -> {
                        val adInstanceIdTag = RewardedVideoEventHub.getAdInstanceId(call)
                        val ampsRewardedAd = holder.instances[adInstanceIdTag] as? AMPSRewardVideoAd
                        ampsRewardedAd?.let{
                            it.addPreLoadAdInfo()
                        }
                        result.success(null)
                    }

                    "AMPSRewardVideo_getSeatId" -> {
                        val adInstanceIdTag = RewardedVideoEventHub.getAdInstanceId(call)
                        val ampsRewardedAd = holder.instances[adInstanceIdTag] as? AMPSRewardVideoAd

                        // seatId is null when no rewarded ad is stored for the id.
                        result.success(ampsRewardedAd?.seatId ?: null)
                    }

                    "AMPSRewardVideo_getMediaExtraInfo" -> {
                        val adInstanceIdTag = RewardedVideoEventHub.getAdInstanceId(call)
                        val ampsRewardedAd = holder.instances[adInstanceIdTag] as? AMPSRewardVideoAd
                        var mediaInfoJson : String? = null
                        ampsRewardedAd?.let{
                            // Media info is sent to Dart as a JSON string, or as null when there
                            // is no ad or no info.
                            it.mediaExtraInfo?.let { mediaInfo ->
                                mediaInfoJson = Gson().toJson(mediaInfo)
                            }
                        }
                        result.success(mediaInfoJson)
                    }

                    "AMPSRewardVideo_destroy" -> {
                        val adInstanceIdTag = RewardedVideoEventHub.getAdInstanceId(call)
                        // A null id removes nothing; otherwise the entry is taken out of the map
                        // before destroy runs.
                        if(adInstanceIdTag != null){
                            val ampsRewardedAd = holder.instances.remove(adInstanceIdTag) as? AMPSRewardVideoAd
                            ampsRewardedAd?.let{ ampsRewardedAd ->
                                ampsRewardedAd.destroy()
                            }
                        }
                        result.success(null)
                    }

                    else -> result.notImplemented()
                }
            }

            in ChannelMethodGroups.bannerMethods -> {
                // Banner ads are stored in BannerEventHub.instance.instances. This when has no
                // show or preLoad case, so such a name listed in bannerMethods would end in
                // notImplemented.
                val holder = BannerEventHub.instance
                when (call.method) {
                    "AMPSBanner_create" -> {
                        val activity: Activity? = ActivityHolder.getActivity()
                        if (activity == null) {
                            result.error("LOAD_FAILED", "Activity not available for loading banner ad.", null)
                            return
                        }
                        val arguments: Map<String, Any> = call.arguments as? Map<String, Any> ?: emptyMap()
                        val adInstanceIdTag = arguments["adInstanceId"] as? String

                        if (adInstanceIdTag.isNullOrEmpty()) {
                            result.error("LOAD_FAILED", "adInstanceId missing", null)
                            return
                        }

                        // RequestParamsFactory runs before the try, so only building the listener
                        // and the AMPSBannerAd is reported as LOAD_EXCEPTION.
                        val requestParameters = RequestParamsFactory.create(activity, arguments)
                        try {
                            val listener = BannerLoadListener(holder, adInstanceIdTag)
                            val bannerAd = AMPSBannerAd(activity, requestParameters, listener)
                            // Storing under an id that already has a banner replaces the old entry
                            // without calling destroy on it.
                            holder.instances[adInstanceIdTag] = bannerAd
                            result.success(true)
                        } catch (e: Exception) {
                            result.error("LOAD_EXCEPTION", "Error loading banner ad: ${e.message}", e.toString())
                        }
                    }

                    "AMPSBanner_load" -> {
                        val adInstanceIdTag = BannerEventHub.getAdInstanceId(call)
                        val bannerAd = holder.instances[adInstanceIdTag] as? AMPSBannerAd

                        bannerAd?.loadAd()
                        // When no banner is stored for the id, loadAd is skipped but the reply is
                        // still success(true).
                        result.success(true)
                    }

                    "AMPSBanner_isReadyAd" -> {
                        val adInstanceIdTag = BannerEventHub.getAdInstanceId(call)
                        val bannerAd = holder.instances[adInstanceIdTag] as? AMPSBannerAd
                        // isReady stays false when no banner is stored for the id.
                        var isReady: Boolean = false
                        bannerAd?.let{ ad ->
                            isReady = ad.isReady()
                        }
                        result.success(isReady)
                    }

                    "AMPSBanner_getECPM" -> {
                        val adInstanceIdTag = BannerEventHub.getAdInstanceId(call)
                        val bannerAd = holder.instances[adInstanceIdTag] as? AMPSBannerAd
                        // An unknown id gives an eCPM of 0.
                        var ecpm = 0
                        bannerAd?.let {
                            ecpm = it.getEcpm()
                        }
                        result.success(ecpm)
                    }

                    "AMPSBanner_getSeatId" -> {
                        val adInstanceIdTag = BannerEventHub.getAdInstanceId(call)
                        val bannerAd = holder.instances[adInstanceIdTag] as? AMPSBannerAd

                        // seatId is null when no banner is stored for the id.
                        result.success(bannerAd?.seatId ?: null)
                    }

                    "AMPSBanner_getMediaExtraInfo" -> {
                        val adInstanceIdTag = BannerEventHub.getAdInstanceId(call)
                        val bannerAd = holder.instances[adInstanceIdTag] as? AMPSBannerAd
                        var mediaInfoJson : String? = null
                        bannerAd?.let {
                            val mediaInfo: Map<String, Any>? = it.mediaExtraInfo
                            mediaInfo?.let{
                                // The media info map is sent as a JSON string, or as null when
                                // there is no banner or no info.
                                mediaInfoJson = Gson().toJson(mediaInfo)
                            }
                        }
                        result.success(mediaInfoJson)
                    }

                    "AMPSBanner_destroy" -> {
                        val adInstanceIdTag = BannerEventHub.getAdInstanceId(call)
                        // A null id leaves the holder unchanged; either way the reply is
                        // success(null).
                        if(adInstanceIdTag != null) {
                            val bannerAd =
                                (holder.instances.remove(adInstanceIdTag) as? AMPSBannerAd)
                            bannerAd?.let {
                                it.destroy()
                            }
                        }
                        result.success(null);
                    }

                    else -> result.notImplemented()
                }
            }

            in ChannelMethodGroups.drawAdMethods -> {
                // Every method in the draw group is passed on through DrawAdRouter, which
                // sends its own reply.
                DrawAdRouter.router().route(call, result)
            }

            else -> {
                // 处理不支持的方法
                result.notImplemented()
            }
        }
    }

    /**
     * 通过 channel 将 method call 分派回 Flutter，在主线程中执行
     */
    fun dispatchCall(dataObject: Any?, channelKey: String) {
        // The Runnable reads the channel property when it runs, not when dispatchCall is called,
        // so the channel set at that moment is the one used.
        val action = Runnable { channel?.invokeMethod(channelKey, dataObject) }
        // invokeMethod on a Flutter MethodChannel has to be called on the platform's main thread,
        // which is why the call goes through ActivityHolder.runOnMainThread.
        ActivityHolder.runOnMainThread(action)
    }

    companion object {
        /**
         * This is the shared handle used to call back into Dart, and the channel's handler.
         */
        val instance = AmpsPlugin()
    }
}
