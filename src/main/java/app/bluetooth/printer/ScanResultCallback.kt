/*
 * Handles one batch of barcode results for a camera frame. A batch is ignored once the activity
 * has finished or has already offered a choice. Blank values and repeated raw values are dropped.
 * One remaining code finishes the activity at once, and several post an OverlayUpdater, at most
 * once, for the user to choose.
 */
package app.bluetooth.printer

import android.media.Image
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.common.Barcode
import com.km.flutter_label_app.plugins.BarcodeScannerActivity
import java.util.ArrayList

class ScanResultCallback(
    private val activity: BarcodeScannerActivity,
    private val imageProxy: ImageProxy,
    private val inputImage: Image,
) : Function1<List<Barcode>, Unit> {
    override fun invoke(barcodes: List<Barcode>) {
        if (activity.finished.get() || activity.choiceOffered.get()) {
            return
        }
        // Drops entries whose raw value is null or blank, and keeps one entry per raw value.
        val visibleBarcodes = barcodes
            .filter { barcode -> barcode.rawValue?.trim().orEmpty().isNotEmpty() }
            .distinctBy { barcode -> barcode.rawValue }
        // At 90 or 270 degrees the width and height swap, so the overlay matches the upright
        // frame; for example, 640x480 at 90 becomes 480x640.
        val rotation = imageProxy.imageInfo.rotationDegrees
        val imageWidth = if (rotation % 180 == 0) {
            inputImage.width
        } else {
            inputImage.height
        }
        val imageHeight = if (rotation % 180 == 0) {
            inputImage.height
        } else {
            inputImage.width
        }
        when (visibleBarcodes.size) {
            0 -> return
            1 -> activity.finishWithBarcode(visibleBarcodes.single())
            else -> {
                // Several codes found: let the user pick one on the overlay.
                if (activity.choiceOffered.compareAndSet(false, true)) {
                    activity.runOnUiThread(
                        OverlayUpdater(
                            activity = activity,
                            barcodes = ArrayList(visibleBarcodes),
                            imageWidth = imageWidth,
                            imageHeight = imageHeight,
                        )
                    )
                }
            }
        }
    }
}
