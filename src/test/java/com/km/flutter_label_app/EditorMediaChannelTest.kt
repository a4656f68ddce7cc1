package com.km.flutter_label_app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.km.flutter_label_app.plugins.BarcodeScannerActivity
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.max

@RunWith(RobolectricTestRunner::class)
class EditorMediaChannelTest {
    @get:Rule val folder = TemporaryFolder()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private var reply: Any? = "no reply"

    private fun call(method: String, args: Map<String, Any?> = emptyMap()) {
        val handler = activity.flutterEngine.dartExecutor.handlers["tomato_label/editor_media"] as MethodChannel.MethodCallHandler
        handler.onMethodCall(MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = errorCode }
            override fun notImplemented() { reply = "notImplemented" }
        })
    }

    /** The next activity the app started for a result, past the system's permission dialogs. */
    private fun started(): Intent? = generateSequence { shadowOf(activity).nextStartedActivityForResult }
        .firstOrNull { it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS }?.intent

    /** Answers the app's permission request as the system's dialog does. */
    private fun answerPermissions(granted: Boolean) {
        val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS }.intent
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (granted) shadowOf(activity.application).grantPermissions(*names)
        val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(
            request,
            Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results),
        )
    }

    /** Answers the activity the app started for a result, as the picker or camera would. */
    private fun answer(data: Intent?, resultCode: Int = Activity.RESULT_OK, request: Intent = started()!!) {
        shadowOf(activity).receiveResult(request, resultCode, data)
    }

    private fun png(width: Int = 30, height: Int = 20, draw: (BufferedImage) -> Unit = {}): File =
        folder.newFile().also { file ->
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            image.graphics.apply { color = java.awt.Color.WHITE; fillRect(0, 0, width, height) }
            draw(image)
            ImageIO.write(image, "png", file)
        }

    /** A portrait frame with the codes one above the other. */
    private fun qrCodes(vararg texts: String): File = png(300, 200 * texts.size) { image ->
        texts.forEachIndexed { index, text ->
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160)
            for (x in 0 until 160) for (y in 0 until 160) {
                if (matrix[x, y]) image.setRGB(70 + x, 20 + 200 * index + y, 0)
            }
        }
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
        answer(Intent().setData(Uri.fromFile(png())))
        val image = reply as Map<*, *>
        assertEquals(listOf(30, 20, "gallery"), listOf(image["width"], image["height"], image["source"]))
        assertTrue(File(image["path"] as String).exists())

        call("pickImage")
        answer(null, Activity.RESULT_CANCELED)
        assertEquals(null, reply)

        call("pickImageDocument")
        answer(Intent().setData(Uri.fromFile(pdf(1))))
        assertEquals("invalid_image_file", reply)
    }

    @Test
    fun pickImages_keepsAtMostMaxCount() {
        call("pickImages", mapOf("maxCount" to 2))
        val clip = ClipData.newRawUri("", Uri.fromFile(png()))
        repeat(2) { clip.addItem(ClipData.Item(Uri.fromFile(png()))) }
        answer(Intent().apply { clipData = clip })
        assertEquals(2, (reply as List<*>).size)
    }

    @Test
    fun pickPdf_importsAPdf_andRefusesAnotherFile() {
        call("pickPdf")
        answer(Intent().setData(Uri.fromFile(pdf(1))))
        assertTrue(File((reply as Map<*, *>)["path"] as String).readText().startsWith("%PDF-"))

        call("pickPdf")
        answer(Intent().setData(Uri.fromFile(png())))
        assertEquals("invalid_pdf_file", reply)
    }

    @Test
    fun pickWebViewFile_handsOnThePickedUris() {
        val first = Uri.fromFile(png())
        call("pickWebViewFile", mapOf("acceptTypes" to listOf("image/*"), "allowMultiple" to true))
        answer(Intent().apply { clipData = ClipData.newRawUri("", first).apply { addItem(ClipData.Item(first)) } })
        assertEquals(listOf(first.toString(), first.toString()), reply)
    }

    @Test
    fun cameraCapture_asksForThePermission_andReadsWhatTheCameraWrote() {
        call("pickImage", mapOf("source" to "camera"))
        answerPermissions(granted = false)
        assertEquals("camera_permission_denied", reply)

        call("pickImage", mapOf("source" to "camera"))
        answerPermissions(granted = true)
        val camera = started()!!
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        activity.contentResolver.openOutputStream(output)!!.use { it.write(png(8, 6).readBytes()) }
        answer(null, request = camera)
        val image = reply as Map<*, *>
        assertEquals(listOf(8, 6, "camera"), listOf(image["width"], image["height"], image["source"]))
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
        assertEquals(listOf(400, 200), listOf(page.width, page.height))
        call("closePdf", id)
        assertEquals(null, reply)
        call("renderPdfPage", id)
        assertEquals("pdf_document_not_found", reply)
    }

    /** Runs the scanner that scanCode started, on a camera that sees [frame], and answers with its result. */
    private fun scan(frame: File, user: (BarcodeScannerActivity) -> Unit = {}) {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        call("scanCode")
        val request = started()!!
        assertEquals(BarcodeScannerActivity::class.java.name, request.component!!.className)
        System.setProperty("camera.frame", frame.path)
        val controller = Robolectric.buildActivity(BarcodeScannerActivity::class.java, request).setup()
        val scanner = controller.get()
        for (frames in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (scanner.isFinishing) break
            user(scanner)
            Thread.sleep(50)
        }
        System.clearProperty("camera.frame")
        answer(shadowOf(scanner).resultIntent, shadowOf(scanner).resultCode, request)
        controller.pause().stop().destroy()
    }

    @Test
    fun scanCode_returnsTheOnlyCode() {
        scan(qrCodes("label-42"))
        val scanned = reply as Map<*, *>
        assertEquals(listOf("label-42", "QR_CODE"), listOf(scanned["text"], scanned["scanType"]))
        assertEquals(4, ((scanned["origin"] as Map<*, *>)["cornerPoints"] as List<*>).size)
    }

    @Test
    fun scanCode_withTwoCodes_returnsTheTappedOne() {
        var offered = 0
        scan(qrCodes("left", "right")) { scanner ->
            val overlay = scanner.selectionOverlay
            val chosen = overlay.results.firstOrNull { it.rawValue == "right" } ?: return@scan
            offered = overlay.results.size
            // Tap the chosen box, in view coordinates, where onDraw placed it.
            overlay.draw(Canvas(Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)))
            val box = chosen.boundingBox!!
            val scale = max(overlay.width / overlay.imageWidth.toFloat(), overlay.height / overlay.imageHeight.toFloat())
            val x = box.exactCenterX() * scale + (overlay.width - overlay.imageWidth * scale) / 2
            val y = box.exactCenterY() * scale + (overlay.height - overlay.imageHeight * scale) / 2
            overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        }
        assertEquals(2, offered)
        assertEquals("right", (reply as Map<*, *>)["text"])
    }

    @Test
    fun scanCode_backCancels_andNoCameraFails() {
        scan(png()) { it.onBackPressedDispatcher.onBackPressed() }
        assertEquals(null, reply)
        scan(File(folder.root, "no-camera.png"))
        assertEquals("scan_failed", reply)
    }

    @Test
    fun scanCode_withoutCameraPermission_failsAndStartsNoScanner() {
        call("scanCode")
        answerPermissions(granted = false)
        assertEquals("camera_permission_denied", reply)
        assertEquals(null, started())
    }
}
