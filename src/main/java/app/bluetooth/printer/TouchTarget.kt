/*
 * Pairs a barcode with the view rectangle where the overlay drew it.
 */
package app.bluetooth.printer

import android.graphics.RectF
import com.google.mlkit.vision.barcode.common.Barcode

data class TouchTarget(
    val rect: RectF,
    val barcode: Barcode,
)
