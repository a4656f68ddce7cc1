/*
 * Holds the parsed parts of a unified ad layout. The helpers turn loosely typed map values into
 * numbers or strings and give null for anything of the wrong type.
 */
package calretra.model

/**
 * The layout of a unified ad's own view, read from its "unifiedWidget" map: each part is null
 * when the map does not name it.
 */
class NativeUnifiedConfig {
    var backgroundColor: String? = null
    var appIcon: AppIcon? = null
    var adSourceLogo: AdSourceLogo? = null
    var descText: Description? = null
    var actionButton: ActionButton? = null
    var closeIcon: CloseIcon? = null
    var mainImage: SplashMainImage? = null
    var mainTitle: SplashTitle? = null
    var shakeView: SplashShakeView? = null
    var slideView: SplashSlideView? = null
    var splashImages: Array<SplashImage>? = null
    var video: SplashVideo? = null

    companion object {
        /** Any number, else null. */
        fun parseDouble(value: Any?): Double? = (value as? Number)?.toDouble()

        /**
         * Truncates toward zero, so 12.7 gives 12. A numeric string is not parsed and gives null.
         */
        fun parseInt(value: Any?): Int? = (value as? Number)?.toInt()

        /**
         * A value of any other type gives null.
         */
        fun parseString(value: Any?): String? = value as? String
    }
}
