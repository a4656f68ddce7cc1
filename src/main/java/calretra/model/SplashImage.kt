/*
 * Optional position, size, URL, click codes and background color of an image overlay element.
 */
package calretra.model

data class SplashImage(
    val x: Double?,
    val y: Double?,
    val url: String?,
    val clickType: Int?,
    val clickIdType: Int?,
    val width: Double?,
    val height: Double?,
    val backgroundColor: String?
) : OverlayElement() {
    /**
     * Prints under the label Image; null fields appear as null.
     */
    override fun toString(): String =
        "Image(x=$x, y=$y, url=$url, clickType=$clickType, clickIdType=$clickIdType, width=$width, " +
            "height=$height, backgroundColor=$backgroundColor)"
}
