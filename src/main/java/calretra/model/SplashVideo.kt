/*
 * Optional position, click codes and size of a video overlay element.
 */
package calretra.model

// 비디오 데이터
data class SplashVideo(
    val x: Double?,
    val y: Double?,
    val clickType: Int?,
    val clickIdType: Int?,
    val width: Double?,
    val height: Double?
) : OverlayElement() {
    /**
     * Prints under the label Video, with the click codes before the size.
     */
    override fun toString(): String =
        "Video(x=$x, y=$y, clickType=$clickType, clickIdType=$clickIdType, width=$width, height=" +
            "$height)"
}
