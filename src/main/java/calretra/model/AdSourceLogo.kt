/*
 * An OverlayElement carrying nullable position, click settings, width and height values.
 */
package calretra.model

data class AdSourceLogo(val x: Double?, val y: Double?, val clickType: Int?, val clickIdType: Int?,
                        val width: Double?, val height: Double?) : OverlayElement() {
}
