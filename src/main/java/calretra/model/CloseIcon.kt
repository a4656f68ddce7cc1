/*
 * An OverlayElement with nullable position, click settings, size and an image path string.
 */
package calretra.model

data class CloseIcon(val x: Double?, val y: Double?, val clickType: Int?, val clickIdType: Int?,
                     val imagePath: String?, val width: Double?, val height: Double?) : OverlayElement() {
}
