/*
 * Holds an overlay button's nullable position, click settings, size, font, colors and button type
 * as an OverlayElement.
 */
package calretra.model

data class ActionButton(val x: Double?, val y: Double?, val clickType: Int?, val clickIdType: Int?,
                        val fontSize: Double?, val fontColor: String?, val width: Double?, val height: Double?,
                        val backgroundColor: String?, val buttonType: String?) : OverlayElement() {
}
