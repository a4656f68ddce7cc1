/*
 * Hosts a native ad inside a Flutter platform view: the creation map supplies an ad id and a
 * widget layout description, which is parsed into a NativeUnifiedConfig of per-element positions,
 * sizes, click settings and styles. The id selects a cached ad item. A valid non-express item is
 * rendered by NativeAdView into a custom root container and then bound for clicks and data. An
 * express item, or an id with no cached item, falls back to a view already registered in
 * UnifiedAdViewRegistry. Every path through setup assigns adContainer, which dispose clears after
 * removing the id's entries from both caches, and getView always returns the same root layout.
 */
package ad.view

import ads.amps.bridge.NativeAdItemCache
import ads.amps.bridge.UnifiedAdViewRegistry
import calretra.model.ActionButton
import calretra.model.AdSourceLogo
import calretra.model.AppIcon
import calretra.model.CloseIcon
import calretra.model.Description
import calretra.model.NativeUnifiedConfig
import calretra.model.SplashImage
import calretra.model.SplashMainImage
import calretra.model.SplashShakeView
import calretra.model.SplashSlideView
import calretra.model.SplashTitle
import calretra.model.SplashVideo
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.support.DensityUtils
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import xyz.calretra.amps.ad.unified.inter.AMPSUnifiedNativeItem
import xyz.calretra.amps.ad.unified.view.AMPSUnifiedRootContainer

/**
 * All parsing and view building run synchronously during construction. A missing widget, a missing
 * item or a failed render leaves an inert or empty view instead of throwing.
 */
class AmpsUnifiedView(
    private val context: Context,
    binaryMessenger: BinaryMessenger,
    creationParams: Any?
) : PlatformView {

    // Root container for the entire native view
    private val rootLayout: FrameLayout = FrameLayout(context)

    // Ad specific container (can be FrameLayout or RootContainer depending on logic)
    private lateinit var adContainer: FrameLayout

    // Ad identifier
    private val adId: String?

    init {
        // Set layout params for root layout
        rootLayout.layoutParams = FrameLayout . LayoutParams (
            ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
        )


        // Safely extract creationParams map
        @Suppress("UNCHECKED_CAST")
        val params = (creationParams as? Map<String, Any>) ?: mapOf()

        // Extract adId
        adId = params["adId"] as? String

        // Called last in init because it reads adId; called before that assignment, it would see
        // null and find no ad.
        setUpUnifiedWidget(params)
    }

    /**
     * Parses the widget configuration and builds the ad container.
     */
    private fun setUpUnifiedWidget(params: Map<String, Any>) {
        // 1. Safe Cast for unifiedWidget
        @Suppress("UNCHECKED_CAST")
        val unifiedWidget = params["unifiedWidget"] as? Map<String, Any>
        // 2. Exit if unifiedWidget is missing or not a valid map
        if (unifiedWidget == null) {
            // For a missing or non-map widget, a 1 px high container is assigned but never added
            // to rootLayout, so nothing shows. The assignment still matters: adContainer is
            // lateinit and dispose reads it, so leaving it unset would make dispose throw.
            Log.e("AMPSUnifiedView", "Initialization failed: 'unifiedWidget' map is missing or invalid.")
            val container = AMPSUnifiedRootContainer(context)
            container.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                1
            )
            adContainer = container
            return
        }

        // Any field that no recognised child sets keeps whatever default NativeUnifiedConfig gives
        // it.
        val config = NativeUnifiedConfig()
        // 3. Safe parsing of unifiedWidget fields
        val type = unifiedWidget["type"] as? String

        // Only a widget typed "parent" fills the config. Any other type keeps an unfilled config
        // but still goes on to the ad lookup and rendering below.
        if (type == "parent") {
            val height = unifiedWidget["height"] as? Double
            // Stored as the raw value; a value that is not a string becomes null.
            config.backgroundColor = unifiedWidget["backgroundColor"] as? String

            // A missing or non-list children value skips the loop, and entries that are not maps
            // are skipped one by one. A later child of the same type overwrites an earlier one,
            // because each branch assigns its config field outright.
            val children = unifiedWidget["children"] as? List<*>
            children?.forEach { childObj ->
                val item = childObj as? Map<String, Any> ?: return@forEach
                // Ensure 'type' exists as a safe String for the when block
                val itemType = item["type"] as? String ?: run {
                    // A child without a string type is logged and skipped. Here return@forEach
                    // acts as continue, not as a return from the method.
                    Log.d("NativeUnifiedModule", "Unknown child type found")
                    return@forEach
                }
                // Each branch builds one element model from the child's map, with keys named after
                // the constructor parameters.
                when (itemType) {
                    "appIcon" -> {
                        // Values are converted by NativeUnifiedConfig's parse helpers instead of
                        // the plain as? casts used for the widget's own width and height.
                        config.appIcon = AppIcon(
                            x = NativeUnifiedConfig.parseDouble(item["x"]) ,
                            y = NativeUnifiedConfig.parseDouble(item["y"]) ,
                            clickType = NativeUnifiedConfig.parseInt(item["clickType"]) ,
                            clickIdType =  NativeUnifiedConfig.parseInt(item["clickIdType"]) ,
                            width = NativeUnifiedConfig.parseDouble(item["width"]) ,
                            height = NativeUnifiedConfig.parseDouble(item["height"]) ,
                        )
                    }

                    "adSourceLogo" -> {
                        // Same fields as appIcon, stored in the source-logo slot.
                        config.adSourceLogo = AdSourceLogo(
                            x = NativeUnifiedConfig.parseDouble(item["x"]),
                            y = NativeUnifiedConfig.parseDouble(item["y"]),
                            clickType = NativeUnifiedConfig.parseInt(item["clickType"]),
                            clickIdType = NativeUnifiedConfig.parseInt(item["clickIdType"]),
                            width = NativeUnifiedConfig.parseDouble(item["width"]),
                            height = NativeUnifiedConfig.parseDouble(item["height"]),
                        )
                    }

                    "descText" -> {
                        // Text children carry fontSize, maxLines, ellipsize and a color string
                        // instead of a height.
                        config.descText = Description(
                            x = NativeUnifiedConfig.parseDouble(item["x"]),
                            y = NativeUnifiedConfig.parseDouble(item["y"]),
                            width = NativeUnifiedConfig.parseDouble(item["width"]),
                            fontSize = NativeUnifiedConfig.parseDouble(item["fontSize"]),
                            clickType = NativeUnifiedConfig.parseInt(item["clickType"]),
                            clickIdType = NativeUnifiedConfig.parseInt(item["clickIdType"]),
                            maxLines = NativeUnifiedConfig.parseInt(item["maxLines"]),
                            ellipsize = NativeUnifiedConfig.parseInt(item["ellipsize"]),
                            color = NativeUnifiedConfig.parseString(item["color"])
                        )
                    }

                    "downloadInfo" -> {
                        // x(Double?), y(Double?), width(Double?), fontSize(Double?), fontColor(String?), content(String?)
                        NativeUnifiedConfig.parseDouble(item["x"])
                        NativeUnifiedConfig.parseDouble(item["y"])
                        NativeUnifiedConfig.parseDouble(item["width"])
                        NativeUnifiedConfig.parseDouble(item["fontSize"])
                        NativeUnifiedConfig.parseString(item["fontColor"])
                        NativeUnifiedConfig.parseString(item["content"])
                    }
                    "actionButton" -> {
                        // x(Double?), y(Double?), clickType(Int?), clickIdType(Int?), fontSize(Double?), fontColor(String?), width(Double?), height(Double?), backgroundColor(String?), buttonType(String?)
                        config.actionButton = ActionButton(
                            x =  NativeUnifiedConfig.parseDouble(item["x"]),
                            y = NativeUnifiedConfig.parseDouble(item["y"]),
                            clickType =  NativeUnifiedConfig.parseInt(item["clickType"]),
                            clickIdType =  NativeUnifiedConfig.parseInt(item["clickIdType"]),
                            fontSize = NativeUnifiedConfig.parseDouble(item["fontSize"]),
                            fontColor = NativeUnifiedConfig.parseString(item["fontColor"]),
                            width = NativeUnifiedConfig.parseDouble(item["width"]),
                            height = NativeUnifiedConfig.parseDouble(item["height"]),
                            backgroundColor = NativeUnifiedConfig.parseString(item["backgroundColor"]),
                            buttonType = NativeUnifiedConfig.parseString(item["buttonType"])
                        )
                    }

                    "closeIcon" -> {
                        // x(Double?), y(Double?), clickType(Int?), clickIdType(Int?), imagePath(String?), width(Double?), height(Double?)
                        config.closeIcon = CloseIcon(
                            x = NativeUnifiedConfig.parseDouble(item["x"]),
                            y = NativeUnifiedConfig.parseDouble(item["y"]),
                            width = NativeUnifiedConfig.parseDouble(item["width"]),
                            height = NativeUnifiedConfig.parseDouble(item["height"]),
                            clickType = NativeUnifiedConfig.parseInt(item["clickType"]) ,
                            clickIdType = NativeUnifiedConfig.parseInt(item["clickIdType"]),
                            imagePath = NativeUnifiedConfig.parseString(item["imagePath"])
                        )
                    }

                    "mainImage" -> {
                        // x(Double?), y(Double?), width(Double?), height(Double?), clickType(Int?), clickIdType(Int?), backgroundColor(String?)
                        config.mainImage = SplashMainImage(
                            x = NativeUnifiedConfig.parseDouble(item["x"]),
                            y = NativeUnifiedConfig.parseDouble(item["y"]),
                            width = NativeUnifiedConfig.parseDouble(item["width"]),
                            height = NativeUnifiedConfig.parseDouble(item["height"]),
                            clickType =  NativeUnifiedConfig.parseInt(item["clickType"]),
                            clickIdType =  NativeUnifiedConfig.parseInt(item["clickIdType"]),
                            backgroundColor = NativeUnifiedConfig.parseString(item["backgroundColor"])
                        )
                    }

                    "mainTitle" -> {
                        // x(Double?), y(Double?), width(Double?), clickType(Int?), clickIdType(Int?), fontSize(Double?), color(String?), maxLines(Int?), ellipsizeType(Int?)
                        config.mainTitle = SplashTitle(
                            x= NativeUnifiedConfig.parseDouble(item["x"]),
                            y = NativeUnifiedConfig.parseDouble(item["y"]),
                            width = NativeUnifiedConfig.parseDouble(item["width"]),
                            clickType =  NativeUnifiedConfig.parseInt(item["clickType"]),
                            clickIdType =  NativeUnifiedConfig.parseInt(item["clickIdType"]),
                            fontSize = NativeUnifiedConfig.parseDouble(item["fontSize"]),
                            maxLines =  NativeUnifiedConfig.parseInt(item["maxLines"]),
                            ellipsize =  NativeUnifiedConfig.parseInt(item["ellipsize"]),
                            color = NativeUnifiedConfig.parseString(item["color"])
                        )
                    }

                    "shake" -> {
                        // x(Double?), y(Double?), width(Double?), height(Double?)
                        config.shakeView = SplashShakeView(
                            x = NativeUnifiedConfig.parseDouble(item["x"]),
                            y = NativeUnifiedConfig.parseDouble(item["y"]),
                            width = NativeUnifiedConfig.parseDouble(item["width"]),
                            height = NativeUnifiedConfig.parseDouble(item["height"])
                        )
                    }

                    "slide" -> {
                        // x(Double?), y(Double?), width(Double?), height(Double?), repeatCount(Int?)
                        config.slideView = SplashSlideView(
                            x = NativeUnifiedConfig.parseDouble(item["x"]),
                            y = NativeUnifiedConfig.parseDouble(item["y"]),
                            width = NativeUnifiedConfig.parseDouble(item["width"]),
                            height = NativeUnifiedConfig.parseDouble(item["height"]),
                            repeatCount = NativeUnifiedConfig.parseInt(item["repeatCount"]),
                        )
                    }

                    "imagesChild" -> {
                        // List<Map<String, Any>>
                        // Loop and initialize list of SplashImage
                        val childrenList = item["children"] as? List<Map<String, Any>> ?: emptyList()
                        // Each nested map becomes one SplashImage, in list order. A missing or
                        // non-list children value gives an empty list, so splashImages becomes an
                        // empty array rather than staying unset.
                        val imagesList = childrenList.map { imgMap ->
                            SplashImage(
                                x = NativeUnifiedConfig.parseDouble(imgMap["x"]),
                                y = NativeUnifiedConfig.parseDouble(imgMap["y"]),
                                url = NativeUnifiedConfig.parseString(imgMap["url"]),
                                clickType = NativeUnifiedConfig.parseInt(imgMap["clickType"]),
                                clickIdType = NativeUnifiedConfig.parseInt(imgMap["clickIdType"]),
                                width = NativeUnifiedConfig.parseDouble(imgMap["width"]),
                                height = NativeUnifiedConfig.parseDouble(imgMap["height"]),
                                backgroundColor = NativeUnifiedConfig.parseString(imgMap["backgroundColor"])
                            )
                        }
                        config.splashImages = imagesList.toTypedArray()
                    }

                    "video" -> {
                        // Video takes only position, size and click settings from the widget; no
                        // source is read here.
                        config.video = SplashVideo(
                            x = NativeUnifiedConfig.parseDouble(item["x"]),
                            y = NativeUnifiedConfig.parseDouble(item["y"]),
                            clickType = NativeUnifiedConfig.parseInt(item["clickType"]) ,
                            clickIdType = NativeUnifiedConfig.parseInt(item["clickIdType"]),
                            width = NativeUnifiedConfig.parseDouble(item["width"]),
                            height = NativeUnifiedConfig.parseDouble(item["height"])
                        )
                    }

                    else -> {
                        // Unrecognised child types are logged and ignored, leaving the config
                        // unchanged.
                        Log.d("NativeUnifiedModule", "Unknown child type found")
                    }
                }
            }
        }
        // 4. Check if ad item exists in pool using safe adId
        val adItem: AMPSUnifiedNativeItem? =
            NativeAdItemCache.instance.getAdItem(adId ?: "")

        // If ad item exists but is invalid
        if (adItem != null && !adItem.isValid) {
            // A cached item whose isValid is false gets the same detached 1 px placeholder as a
            // missing widget. An id with no cached item is not stopped here; it goes on to the
            // else branch below.
            Log.e("AMPSUnifiedView", "Initialization failed: 'adId' is missing or invalid.")
            val container = AMPSUnifiedRootContainer(context)
            container.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                1
            )
            adContainer = container
            return
        }

        // --- Rendering Logic ---

        if (adItem != null && !adItem.isExpressAd) {
            // Handle Non-Express / Custom Layout

            // Safe cast for width
            val width = unifiedWidget["width"] as? Double
            // Reached only for a cached, valid, non-express item. A widget width is treated as dp
            // and converted to pixels; without one, the container spans its parent.
            val widthParam = width?.let { DensityUtils.dpToPx(it, context) } ?: ViewGroup.LayoutParams.MATCH_PARENT

            // Custom container
            val rootView = AMPSUnifiedRootContainer(context)
            // The root container is as wide as the widget asks and as tall as its parent, and the
            // gravity set next centers it horizontally.
            val rootLayoutParams = FrameLayout.LayoutParams(
                widthParam,
            ViewGroup.LayoutParams.MATCH_PARENT
            )
            rootLayoutParams.gravity = Gravity.CENTER_HORIZONTAL

            rootView.layoutParams = rootLayoutParams

            // Store params in tag (safe assignment of FrameLayout.LayoutParams)
            val adContainerLP = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
            )
            adContainerLP.gravity = Gravity.CENTER
            // The tag holds the layout params for the ad view placed inside the container, not for
            // the container itself. They are read back below and passed to NativeAdView.build.
            rootView.tag = adContainerLP

            adContainer = rootView
            // Attached before rendering, so the empty container stays in rootLayout even when the
            // item lookup or build fails.
            rootLayout.addView(adContainer)

            // With a null adId nothing is rendered. The item is fetched from the cache a second
            // time here, so if its entry was removed in between, the container stays empty.
            adId?.let { id ->
                // Look the ad item up again by its id before rendering
                NativeAdItemCache.instance.getAdItem(id)?.let { item ->

                    val layoutParams = adContainer.tag as? FrameLayout.LayoutParams
                    if (layoutParams == null) {
                        Log.e("AMPSUnifiedView", "Layout params not found in rootView tag for adId: $id")
                        // Because let is inline, this return leaves setUpUnifiedWidget itself, not
                        // just the lambda. adContainer is already assigned and attached by this
                        // point.
                        return
                    }

                    // Any exception from context lookup, build or binding is caught and logged
                    // below, so creating the platform view does not fail.
                    runCatching {
                        // 1. Safe Context Resolution
                        var activity: Activity? = null
                        var tempContext = context
                        // Walks down wrapper contexts until it reaches an Activity. For example, a
                        // wrapper around a wrapper around an Activity takes two baseContext steps.
                        // If the chain ends without one, activity stays null and null is passed to
                        // both bind calls.
                        while (tempContext is ContextWrapper) {
                            if (tempContext is Activity) {
                                activity = tempContext
                                break
                            }
                            tempContext = tempContext.baseContext
                        }

                        // 2. Layout Builder & Binding
                        val view = NativeAdView(context)
                        // build receives the parsed config, the item, the child params from the
                        // tag and the id. It returns the clickable and creative view lists, or
                        // null.
                        val adRenderResult = view.build(
                            config,
                            item,
                            layoutParams,
                            id
                        )

                        // When build returns null, nothing is added or bound and the container
                        // stays empty.
                        if (adRenderResult != null) {

                            // rootView and adContainer are the same object, so the root passed to
                            // bindAdToRootContainer already holds the built view when binding
                            // runs.
                            adContainer.addView(view)

                            // Bind container
                            item.bindAdToRootContainer(
                                activity,
                                rootView,
                                adRenderResult.clickableViews,
                                adRenderResult.creativeViews
                            )

                            // Bind actual ad data
                            view.bind(activity, item, id)
                        }
                    }
                        .onFailure { throwable ->
                            Log.e(
                                "AMPSUnifiedView",
                                "Failed to add ad view for adId: $id",
                                throwable
                            )
                        }
                }
            }


        } else {
            // Handle Express Ad / No Ad Item Logic

            val width = unifiedWidget["width"] as? Double

            // Create empty frame layout as container
            val container = FrameLayout(context)
            // This branch serves express items and ids with no cached item; the container itself
            // fills its parent.
            container.layoutParams =
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
                )


            // Calculate width
            val widthParam = width?.toInt()?.let { DensityUtils.dpToPx(it, container.context) }
                ?: ViewGroup.LayoutParams.MATCH_PARENT

            // Create layout params
            val containerLP =
                FrameLayout.LayoutParams(
                    widthParam,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            // These params are for the registered ad view. The width comes from the widget,
            // truncated to whole dp before conversion, so 320.7 becomes 320; with no width it
            // matches the parent. Height wraps content, and the view is centered in the container.
            containerLP.gravity = Gravity.CENTER

            // Store params in tag
            container.tag = containerLP

            adContainer = container
            // Attached before the registry lookup, so an id with no registered view still leaves
            // an empty container in place.
            rootLayout.addView(adContainer)

            // Retrieve existing ad view from pool
            val adView = UnifiedAdViewRegistry.getInstance().views[adId ?: ""]
            // A view registered under this id is added to the container using the params kept in
            // the tag; when there is no such view, the container stays empty.
            if (adView != null) {
                // Retrieve params from tag
                val params = adContainer.tag as? FrameLayout.LayoutParams
                // Assign params to ad view
                adView.layoutParams = params
                // Add ad view to container
                adContainer.addView(adView)
            }
        }

    }

    /**
     * Called when the PlatformView is destroyed.
     */
    override fun dispose() {
        // Remove ad from pool
        adId?.let { id ->
            // Remove from the static holder map
            NativeAdItemCache.instance.adItems.remove(id)
            // Remove view from pool
            UnifiedAdViewRegistry.getInstance().removeView(id)
        }
        // Clear internal view hierarchy
        adContainer.removeAllViews()
    }

    // PlatformView interface method: returns the root view
    override fun getView(): View {
        // The same root layout is returned for the view's whole life; on the early-failure paths
        // it has no children.
        return rootLayout
    }
}
