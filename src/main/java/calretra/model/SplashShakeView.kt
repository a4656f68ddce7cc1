/*
 * Optional position and size of a shake view overlay element.
 */
package calretra.model

// Shake View
data class SplashShakeView(
    val x: Double?,
    val y: Double?,
    val width: Double?,
    val height: Double?
) : OverlayElement() {
    /**
     * Prints under the label ShakeView.
     */
    override fun toString(): String =
        "ShakeView(x=$x, y=$y, width=$width, height=$height)"
}
