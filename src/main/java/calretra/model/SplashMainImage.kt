/*
 * Optional position, size, click codes and background color of an overlay main image.
 */
package calretra.model

// 이미지 데이터
data class SplashMainImage(
    val x: Double?,
    val y: Double?,
    val width: Double?,
    val height: Double?,
    val clickType: Int?,
    val clickIdType: Int?,
    val backgroundColor: String?
) : OverlayElement() {
    // toString and hashCode list the click fields before the size fields
    override fun toString(): String =
        "MainImage(x=$x, y=$y, clickType=$clickType, clickIdType=$clickIdType, width=$width, " +
            "height=$height, backgroundColor=$backgroundColor)"

    /**
     * Covers the seven properties the generated equals compares, so equal values hash alike. Each
     * step multiplies the running value by 31 and adds the next field's hash, or 0 for null, so an
     * all-null instance hashes to 0.
     */
    override fun hashCode(): Int {
        var result = x?.hashCode() ?: 0
        result = result * 31 + (y?.hashCode() ?: 0)
        result = result * 31 + (clickType?.hashCode() ?: 0)
        result = result * 31 + (clickIdType?.hashCode() ?: 0)
        result = result * 31 + (width?.hashCode() ?: 0)
        result = result * 31 + (height?.hashCode() ?: 0)
        result = result * 31 + (backgroundColor?.hashCode() ?: 0)
        return result
    }
}
