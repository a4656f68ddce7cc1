/*
 * Drives the editor media channel handler directly, without going through Dart. AndroidHost plays
 * the system's part: it answers the activity started for a result, the permission requests and the
 * barcode scanner's run. Each case follows the same order: call a method, which starts a picker,
 * camera or scanner or asks for a permission; answer that request; then read reply. Test files
 * come from a TemporaryFolder as PNGs drawn with java.awt or PDFs built with PDFBox, and are
 * handed over as file URIs. The cases cover image, multi-image, PDF and web view picking, camera
 * capture, a PDF open, render and close cycle, and code scanning.
 */
package com.km.flutter_label_app

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.oned.Code128Writer
import com.google.zxing.qrcode.QRCodeWriter
import com.km.flutter_label_app.plugins.BarcodeScannerActivity
import host.AndroidHost
import host.RunningApp
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditorMediaChannelTest {
    @get:Rule val folder = TemporaryFolder()
    @get:Rule
    val app = RunningApp()
    private val controller get() = app.controller
    private val activity get() = app.activity
    /**
     * Starts as a marker distinct from null, because null is itself a valid reply for a cancel or
     * a close.
     */
    private var reply: Any? = "no reply"


    private fun call(method: String, args: Map<String, Any?> = emptyMap()) {
        // The handler is looked up by channel name among the engine's registered handlers and
        // called directly; the cast fails if nothing is registered there.
        val handler = activity.flutterEngine.dartExecutor.handlers["tomato_label/editor_media"] as MethodChannel.MethodCallHandler
        // The Result keeps only what the tests compare: the success value, the bare error code, or
        // the string notImplemented.
        handler.onMethodCall(MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = errorCode }
            override fun notImplemented() { reply = "notImplemented" }
        })
    }

    private fun started(): Intent? = AndroidHost.startedForResult(activity)

    private fun answerPermissions(granted: Boolean) = AndroidHost.answerPermissions(activity, granted)

    /**
     * By default it answers the intent the activity just started, and the !! fails the test if
     * nothing was started.
     */
    private fun answer(files: List<File>, ok: Boolean = true, request: Intent = started()!!) =
        AndroidHost.answer(activity, request, ok, files.map(Uri::fromFile))

    private fun png(width: Int = 30, height: Int = 20, draw: (BufferedImage) -> Unit = {}): File =
        folder.newFile().also { file ->
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            // The image is filled white before draw runs, so whatever draw paints is the only ink.
            // The default 30 by 20 size is what pickImage is expected to report.
            image.graphics.apply { color = java.awt.Color.WHITE; fillRect(0, 0, width, height) }
            draw(image)
            ImageIO.write(image, "png", file)
        }

    /** A frame with a QR code reading [qr] and, when given, a Code 128 barcode reading [barcode] to its right. */
    private fun codes(qr: String, barcode: String? = null): File = png(440, 200) { image ->
        fun draw(matrix: BitMatrix, left: Int, top: Int) {
            for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
                if (matrix[x, y]) image.setRGB(left + x, top + y, 0)
            }
        }
        // The QR code covers x 10 to 169 and the barcode covers x 220 to 419 and y 60 to 139, so
        // they never overlap in the 440 by 200 frame. RGB 0 is black.
        draw(QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 160, 160), 10, 20)
        barcode?.let { draw(Code128Writer().encode(it, BarcodeFormat.CODE_128, 200, 80), 220, 60) }
    }

    private fun pdf(pages: Int): File = folder.newFile().also { file ->
        PDDocument().use { document ->
            repeat(pages) { document.addPage(PDPage(PDRectangle(200f, 100f))) }
            document.save(file)
        }
    }

    @Test
    fun pickImage_copiesThePickedImage_andRefusesCancelsAndOtherFiles() {
        call("pickImage")
        answer(listOf(png()))
        val image = reply as Map<*, *>
        // A gallery pick replies with the image size in pixels, its source and the path of a file
        // that exists.
        assertEquals(listOf(30, 20, "gallery"), listOf(image["width"], image["height"], image["source"]))
        assertTrue(File(image["path"] as String).exists())

        call("pickImage")
        // A non-OK answer with no files replies null, not an error.
        answer(emptyList(), ok = false)
        assertEquals(null, reply)

        call("pickImageDocument")
        answer(listOf(pdf(1)))
        // A non-image handed to the document route is answered with an error code, not null.
        assertEquals("invalid_image_file", reply)
    }

    @Test
    fun pickImages_keepsAtMostMaxCount() {
        call("pickImages", mapOf("maxCount" to 2))
        // Three files are answered, but maxCount 2 caps the list.
        answer(listOf(png(), png(), png()))
        assertEquals(2, (reply as List<*>).size)
    }

    @Test
    fun pickPdf_importsAPdf_andRefusesAnotherFile() {
        call("pickPdf")
        answer(listOf(pdf(1)))
        // The file is read back and must start with the PDF header, so the reply path leads to the
        // PDF bytes.
        assertTrue(File((reply as Map<*, *>)["path"] as String).readText().startsWith("%PDF-"))

        call("pickPdf")
        answer(listOf(png()))
        assertEquals("invalid_pdf_file", reply)
    }

    @Test
    fun pickWebViewFile_handsOnThePickedUris() {
        val first = png()
        call("pickWebViewFile", mapOf("acceptTypes" to listOf("image/*"), "allowMultiple" to true))
        // The same file given twice yields two identical URI strings, so duplicates are passed on
        // as they are.
        answer(listOf(first, first))
        assertEquals(List(2) { Uri.fromFile(first).toString() }, reply)
    }

    @Test
    fun cameraCapture_asksForThePermission_andReadsWhatTheCameraWrote() {
        call("pickImage", mapOf("source" to "camera"))
        // The camera source asks for the permission first, and a denial ends the call with an
        // error.
        answerPermissions(granted = false)
        assertEquals("camera_permission_denied", reply)

        call("pickImage", mapOf("source" to "camera"))
        answerPermissions(granted = true)
        answer(listOf(png(8, 6)))
        val image = reply as Map<*, *>
        assertEquals(listOf(8, 6, "camera"), listOf(image["width"], image["height"], image["source"]))
        // Afterwards no capture_ file may remain in filesDir/editor_media; list() must not return
        // null, so that directory has to exist.
        assertFalse(activity.filesDir.resolve("editor_media").list()!!.any { it.startsWith("capture_") })
    }

    @Test
    fun pdfDocument_opensRendersAPageAndCloses() {
        call("openPdf", mapOf("path" to pdf(2).path))
        val document = reply as Map<*, *>
        assertEquals(2, document["pageCount"])
        val id = mapOf("documentId" to document["documentId"], "pageIndex" to 1, "scale" to 2)
        call("renderPdfPage", id)
        val page = BitmapFactory.decodeFile((reply as Map<*, *>)["path"] as String)
        // A 200 by 100 point page rendered at scale 2 comes out as 400 by 200 pixels.
        assertEquals(listOf(400, 200), listOf(page.width, page.height))
        call("closePdf", id)
        assertEquals(null, reply)
        call("renderPdfPage", id)
        // After the close the document id no longer resolves, so rendering again fails.
        assertEquals("pdf_document_not_found", reply)
    }

    /** Runs the scanner that scanCode started, on a camera that sees [frame], and answers with its result. */
    private fun scan(frame: File, user: (BarcodeScannerActivity) -> Unit = {}) {
        // Granting the camera permission up front lets scanCode start the scanner with no
        // permission request to answer.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        call("scanCode")
        val request = started()!!
        assertEquals(BarcodeScannerActivity::class.java.name, request.component!!.className)
        // user receives the running scanner to act on, such as tapping a result or pressing back.
        AndroidHost.runScanner(activity, request, frame, user)
    }

    @Test
    fun scanCode_returnsTheOnlyCode() {
        scan(codes("label-42"))
        val scanned = reply as Map<*, *>
        assertEquals(listOf("label-42", "QR_CODE"), listOf(scanned["text"], scanned["scanType"]))
        // origin carries the code's corner points, four for a QR code.
        assertEquals(4, ((scanned["origin"] as Map<*, *>)["cornerPoints"] as List<*>).size)
    }

    @Test
    fun scanCode_withTwoCodes_returnsTheTappedOne_a1DCodeToo() {
        var offered = 0
        // offered is set only when the tap hits the PKG-992 result, and takes the overlay count
        // read just before it, so 2 shows both codes were offered for choice.
        scan(codes("BOX-A1", "PKG-992")) { scanner ->
            val shown = scanner.selectionOverlay.results.size
            if (AndroidHost.tap(scanner, "PKG-992")) offered = shown
        }
        assertEquals(2, offered)
        val scanned = reply as Map<*, *>
        assertEquals(listOf("PKG-992", "CODE_128"), listOf(scanned["text"], scanned["scanType"]))
    }

    @Test
    fun scanCode_backCancels_andNoCameraFails() {
        // Pressing back in the scanner replies null, like a cancelled pick.
        scan(png()) { it.onBackPressedDispatcher.onBackPressed() }
        assertEquals(null, reply)
        // This frame file is never written, and the call must fail with scan_failed rather than
        // reply null.
        scan(File(folder.root, "no-camera.png"))
        assertEquals("scan_failed", reply)
    }

    @Test
    fun scanCode_withoutCameraPermission_failsAndStartsNoScanner() {
        call("scanCode")
        // Without a prior grant, scanCode asks for the permission; after a denial started() must
        // be null, so no scanner was launched.
        answerPermissions(granted = false)
        assertEquals("camera_permission_denied", reply)
        assertEquals(null, started())
    }
}
