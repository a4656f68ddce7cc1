/*
 * Converts between dp and pixels with the display density, rounding half up. At density 2.75, 10
 * dp gives 27.5 + 0.5, so 28 px, and 28 px gives 10.18 + 0.5, so 10 dp.
 */
package app.support

import android.content.Context

object DensityUtils {
    @JvmStatic
    fun dpToPx(dp: Number, context: Context): Int {
        val density = context.resources.displayMetrics.density
        // A boxed Number is compared with Int 0 by equals, so only an Integer zero takes this
        // path; a Float 0f falls through and still yields 0.
        if (dp == 0) {
            return 0
        }
        return (dp.toFloat() * density + 0.5f).toInt()
    }

    @JvmStatic
    fun pxToDp(px: Int, context: Context): Int {
        val density = context.resources.displayMetrics.density
        if (px == 0) {
            return 0
        }
        return (px.toFloat() / density + 0.5f).toInt()
    }
}
