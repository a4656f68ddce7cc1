package app.bluetooth.printer

import android.graphics.RectF
import Y1.a_2

/**
 * Pairs a drawn box, in view coordinates, with the entry a tap on it selects.
 */
data class TouchTarget(
    val rect: RectF,
    val barcode: a_2,
)
