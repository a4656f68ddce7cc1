/*
 * An OverlayElement for text, with nullable position, click settings, font size, color, width,
 * line limit and ellipsize value.
 */
package calretra.model

data class Description(val x: Double?, val y: Double?, val clickType: Int?, val clickIdType: Int?, val fontSize: Double?, val color: String?,
                       val width: Double?, val maxLines: Int?, val ellipsize: Int?) : OverlayElement() {
}
