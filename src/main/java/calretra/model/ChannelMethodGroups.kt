/*
 * Builds the sets of full method names that calls are matched against; each name is a class prefix
 * plus a method. Splash, interstitial and reward video share the full ad list, while banner lacks
 * showAd, preLoad and addPreLoadAdInfo.
 */
package calretra.model

/**
 * The channel's method names, by the group that AmpsPlugin routes them to. Native and unified
 * calls go to NativeAdRouter, draw calls to DrawAdRouter.
 */
object ChannelMethodGroups {
    private val adMethods = arrayOf(
        "create", "load", "showAd", "preLoad", "isReadyAd", "getECPM", "addPreLoadAdInfo", "getSeatId",
        "getMediaExtraInfo", "destroy"
    )

    /**
     * For example, group("AMPSDraw_", "load") gives the set {AMPSDraw_load}.
     */
    private fun group(prefix: String, vararg names: String) = names.map { prefix + it }.toSet()

    val sdkMethods = group("AMPSAdSdk_", "init", "getInitStatus", "setLogLevel", "getSdkVersion", "setPersonalRecommend")
    val splashMethods = group("AMPSSplashAd_", *adMethods)
    val interstitialMethods = group("AMPSInterstitial_", *adMethods)
    val rewardVideoMethods = group("AMPSRewardVideo_", *adMethods)
    val bannerMethods =
        group("AMPSBanner_", "create", "load", "isReadyAd", "getECPM", "getSeatId", "getMediaExtraInfo", "destroy")
    /**
     * Native and unified names share one set, so both prefixes route alike.
     */
    val nativeAdMethods = group("AMPSNative_", "load", "destroy") + group("AMPSUnified_", "load", "destroy")
    val drawAdMethods = group("AMPSDraw_", "load", "destroy")
}
