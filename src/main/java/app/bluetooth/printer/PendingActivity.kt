/*
 * Records an activity request, its capture and picker options, and the channel result kept for
 * that request.
 */
package app.bluetooth.printer

import android.net.Uri
import io.flutter.plugin.common.MethodChannel
import java.io.File

internal data class PendingActivity(
    val requestCode: Int,
    val kind: CaptureKind,
    val source: String,
    val maxCount: Int,
    val result: MethodChannel.Result,
    val captureFile: File? = null,
    val captureUri: Uri? = null,
    val acceptTypes: List<String> = emptyList(),
    val allowMultiple: Boolean = false,
) {
    /**
     * Replaces both capture fields together; passing null clears one.
     */
    fun copyWithCapture(file: File?, uri: Uri?): PendingActivity =
        copy(captureFile = file, captureUri = uri)
}
