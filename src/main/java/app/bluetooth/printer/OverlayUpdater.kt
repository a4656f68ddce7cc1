/*
 * A Runnable run on the UI thread that gives the selection overlay a barcode list and image size,
 * then shows and redraws it. It does nothing once the activity is finished, finishing or
 * destroyed.
 */
package app.bluetooth.printer

import android.view.View
import com.google.mlkit.vision.barcode.common.Barcode
import com.km.flutter_label_app.plugins.BarcodeScannerActivity
import java.util.ArrayList

class OverlayUpdater(
    private val activity: BarcodeScannerActivity,
    private val barcodes: ArrayList<Barcode>,
    private val imageWidth: Int,
    private val imageHeight: Int,
) : Runnable {
    override fun run() {
        if (activity.finished.get() || activity.isFinishing || activity.isDestroyed) {
            return
        }
        activity.selectionOverlay.apply {
            results = barcodes
            imageWidth = this@OverlayUpdater.imageWidth
            imageHeight = this@OverlayUpdater.imageHeight
            visibility = View.VISIBLE
            invalidate()
        }
    }
}
