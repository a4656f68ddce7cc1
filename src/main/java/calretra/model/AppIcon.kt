/*
 * An OverlayElement with nullable position, click settings, width and height, and no other state.
 */
package calretra.model

data class AppIcon(val x: Double?, val y: Double?, val clickType: Int?, val clickIdType: Int?,
                   val width: Double?, val height: Double?) : OverlayElement() {
}
