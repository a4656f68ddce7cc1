/*
 * Optional position, size and repeat count of a slide view overlay element.
 */
package calretra.model

// Slide View
data class SplashSlideView(
    val x: Double?,
    val y: Double?,
    val width: Double?,
    val height: Double?,
    val repeatCount: Int?
) : OverlayElement() {
    /**
     * Prints under the label SlideView.
     */
    override fun toString(): String =
        "SlideView(x=$x, y=$y, width=$width, height=$height, repeatCount=$repeatCount)"
}
