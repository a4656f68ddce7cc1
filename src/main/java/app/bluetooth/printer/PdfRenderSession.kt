/*
 * Holds an open PdfRenderer together with the temporary file it reads, for one render session.
 */
package app.bluetooth.printer

import android.graphics.pdf.PdfRenderer
import java.io.File

internal class PdfRenderSession(
    val id: String,
    val fileId: String,
    val captureFile: File,
    val renderer: PdfRenderer,
) {
    fun close() {
        // finally deletes the file even if closing the renderer throws.
        try {
            renderer.close()
        } finally {
            captureFile.delete()
        }
    }
}
