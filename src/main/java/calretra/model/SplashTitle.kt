/*
 * Optional position, width, font size, click codes, line limit, ellipsize code and color of a
 * title overlay element.
 */
package calretra.model

// 텍스트 데이터 (타이틀)
data class SplashTitle(
    val x: Double?,
    val y: Double?,
    val width: Double?,
    val fontSize: Double?,
    val clickType: Int?,
    val clickIdType: Int?,
    val maxLines: Int?,
    val ellipsize: Int?,
    val color: String?
) : OverlayElement() {
    // toString and hashCode use a different field order than the constructor
    override fun toString(): String =
        "Title(x=$x, y=$y, width=$width, clickType=$clickType, clickIdType=$clickIdType, fontSize=" +
            "$fontSize, color=$color, maxLines=$maxLines, ellipsize=$ellipsize)"

    /**
     * Covers all nine properties the generated equals compares, so equal titles hash alike. Each
     * step multiplies the running value by 31 and adds the next field's hash, or 0 for null, so an
     * all-null title hashes to 0.
     */
    override fun hashCode(): Int {
        var result = x?.hashCode() ?: 0
        result = result * 31 + (y?.hashCode() ?: 0)
        result = result * 31 + (width?.hashCode() ?: 0)
        result = result * 31 + (clickType?.hashCode() ?: 0)
        result = result * 31 + (clickIdType?.hashCode() ?: 0)
        result = result * 31 + (fontSize?.hashCode() ?: 0)
        result = result * 31 + (color?.hashCode() ?: 0)
        result = result * 31 + (maxLines?.hashCode() ?: 0)
        result = result * 31 + (ellipsize?.hashCode() ?: 0)
        return result
    }
}
