/*
 * Serves the editor's media calls: picking images, PDFs and web view files, capturing photos,
 * rendering PDF pages and scanning codes. A pick or capture stores one PendingActivity in
 * pendingRequest and then starts an activity. A second such request while one is pending is
 * refused with media_request_active. When the camera permission is missing,
 * pendingPermissionAction holds the step to run once it is granted. openPdf keeps each
 * PdfRenderSession in openDocuments under a random id until closePdf removes it and closes it.
 * readImage, importPdf and collectUris turn a returned Uri into a reply, refusing content that
 * fails its type check.
 */
package app.bluetooth.printer

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import channels.InvalidMediaFileException
import com.google.mlkit.vision.barcode.common.Barcode
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import kotlin.math.roundToInt

/**
 * Handles tomato_label/editor_media. Pickers and the camera answer through MainActivity's
 * onActivityResult, which reads pendingRequest; the camera permission (48104 for a capture, 48105
 * for the scanner) is answered through onRequestPermissionsResult, which runs
 * pendingPermissionAction. Picked files are copied under tempDirectory, and each reply names the
 * copy.
 */
class EditorMediaPlugin(@JvmField val activity: Activity) : MethodChannel.MethodCallHandler {
    var disposed = false
    var channel: MethodChannel? = null
    /**
     * At most one picker or camera request. launch and capture set it. Here it is cleared only
     * when the activity cannot be started.
     */
    internal var pendingRequest: PendingActivity? = null
    /**
     * The scanCode caller still waiting for a scan.
     */
    @JvmField var pendingScanResult: MethodChannel.Result? = null
    /**
     * Holds the ActionThunk that capture or scanCode built, to be run after the camera permission
     * is granted.
     */
    var pendingPermissionAction: (() -> Any?)? = null
    /**
     * Open PDF documents, keyed by the random id that openPdf returns.
     */
    internal val openDocuments = HashMap<String, PdfRenderSession>()
    /**
     * Built once, on first access, by ActionThunk kind 2. The tempDirectory getter casts it to
     * File.
     */
    private val tempDirectoryValue = lazy(ActionThunk(this, 2))
    val tempDirectory: File get() = tempDirectoryValue.value as File

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Every branch either answers result itself or hands it over inside a PendingActivity.
        when (call.method) {
            "pickImage" -> if (call.argument<String>("source") == "camera") {
                capture(PendingActivity(CAPTURE_REQUEST_CODE, CaptureKind.IMAGE, "camera", 1, result))
            } else {
                launch(
                    PendingActivity(IMAGE_REQUEST_CODE, CaptureKind.IMAGE, "gallery", 1, result),
                    Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                )
            }
            "pickImageDocument" -> launch(
                PendingActivity(IMAGE_DOCUMENT_REQUEST_CODE, CaptureKind.IMAGE, "document", 1, result),
                openDocument("image/*"),
            )
            "pickImages" -> launch(
                PendingActivity(
                    IMAGES_REQUEST_CODE,
                    CaptureKind.IMAGES,
                    "gallery",
                    call.argument<Int>("maxCount") ?: Int.MAX_VALUE,
                    result,
                ),
                Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true),
            )
            "pickPdf" -> launch(
                PendingActivity(PDF_REQUEST_CODE, CaptureKind.PDF, "document", 1, result),
                openDocument("application/pdf"),
            )
            "pickWebViewFile" -> {
                // The accept types come from the web page's file input; only MIME types are used.
                val acceptTypes = call.argument<List<String>>("acceptTypes").orEmpty()
                // A missing flag counts as false, which limits the pick to one file.
                val allowMultiple = call.argument<Boolean>("allowMultiple") == true
                val pending = PendingActivity(
                    WEBVIEW_FILE_REQUEST_CODE,
                    CaptureKind.WEBVIEW_FILE,
                    "webview",
                    if (allowMultiple) Int.MAX_VALUE else 1,
                    result,
                    acceptTypes = acceptTypes,
                    allowMultiple = allowMultiple,
                )
                // With capture the camera is used, and the accept types play no part.
                if (call.argument<Boolean>("capture") == true) {
                    capture(pending)
                } else {
                    val mimeTypes = acceptTypes.filter { it.contains('/') }
                    val intent = openDocument(mimeTypes.singleOrNull() ?: "*/*")
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
                    if (mimeTypes.size > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
                    launch(pending, intent)
                }
            }
            "openPdf" -> openPdf(call, result)
            "renderPdfPage" -> renderPdfPage(call, result)
            "closePdf" -> {
                // The session is removed before it is closed, so a second closePdf with the same
                // id reports pdf_document_not_found.
                val session = openDocuments.remove(call.argument<String>("documentId").orEmpty())
                if (session == null) {
                    unknownDocument(call, result)
                } else {
                    session.close()
                    result.success(null)
                }
            }
            "scanCode" -> {
                if (pendingScanResult != null) {
                    result.error("scan_in_progress", "Another scan is active", null)
                    return
                }
                // Stored before the permission check, so the scanner can answer it whether it
                // starts now or after the grant.
                pendingScanResult = result
                val startScanner = ActionThunk(this, 1)
                if (hasCameraPermission()) {
                    startScanner.invoke()
                } else {
                    pendingPermissionAction = startScanner
                    activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_SCANNER_PERMISSION_REQUEST_CODE)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Starts the camera for the pending capture, once the camera permission is held.
     */
    fun runPendingAction() {
        val pending = pendingRequest ?: return
        // The camera app writes the photo to captureUri and needs read and write grants on that
        // content URI.
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, pending.captureUri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivityForResult(intent, pending.requestCode)
        } catch (error: ActivityNotFoundException) {
            // Clearing the request and deleting the unused file lets a later media request go
            // through.
            pendingRequest = null
            pending.captureFile?.delete()
            pending.result.error("camera_unavailable", error.message ?: "No camera app is available", null)
        }
    }

    /**
     * Copies a picked image under tempDirectory. A file that does not decode as an image is
     * refused.
     */
    fun readImage(uri: Uri, source: String): Map<String, Any?> {
        // The copy is made before the check, so a non-image copy is deleted again. The name has no
        // extension.
        val file = copyToTemp(uri, "image_${UUID.randomUUID()}")
        // Only the header is decoded, so bounds receives the size and MIME type without allocating
        // pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            file.delete()
            throw InvalidMediaFileException("The picked file is not an image")
        }
        return mapOf(
            "path" to file.absolutePath,
            "width" to bounds.outWidth,
            "height" to bounds.outHeight,
            "mimeType" to bounds.outMimeType,
            "source" to source,
        )
    }

    fun importPdf(uri: Uri): Map<String, Any> {
        val file = importPdfFile(uri)
        // fileId is the copy's name without .pdf, that is pdf_ followed by a UUID.
        return mapOf("fileId" to file.nameWithoutExtension, "path" to file.absolutePath, "size" to file.length())
    }

    /**
     * The web view gets the picked URIs (all of them only when it allows several). A picked image
     * or PDF whose content is not what its type says is refused.
     */
    fun collectUris(data: Intent?, uri: Uri, allowMultiple: Boolean): List<String> {
        // ClipData is read only when several files are allowed. Otherwise only uri is returned,
        // even if more were picked.
        val clipData = data?.clipData
        val uris = if (allowMultiple && clipData != null && clipData.itemCount > 0) {
            (0 until clipData.itemCount).map { clipData.getItemAt(it).uri }
        } else {
            listOf(uri)
        }
        for (picked in uris) {
            // A type the resolver does not know becomes empty and falls through to the accepting
            // branch.
            val type = activity.contentResolver.getType(picked).orEmpty()
            val valid = when {
                // An image is valid when its header decodes to a positive width. A stream that
                // cannot be opened counts as invalid.
                type.startsWith("image/") -> activity.contentResolver.openInputStream(picked)?.use {
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeStream(it, null, bounds)
                    bounds.outWidth > 0
                } == true
                type == "application/pdf" -> activity.contentResolver.openInputStream(picked)?.use(::isPdf) == true
                else -> true
            }
            // One bad file refuses the whole pick. Nothing is copied here; the web view receives
            // the content URIs as strings.
            if (!valid) throw InvalidMediaFileException("The picked file is not a valid $type file")
        }
        return uris.map { it.toString() }
    }

    private fun openPdf(call: MethodCall, result: MethodChannel.Result) {
        val path = call.argument<String>("path")
        if (path == null) {
            result.error("invalid_pdf_file", "A PDF path is required", null)
            return
        }
        var file: File? = null
        try {
            // The document works on its own copy, which closePdf deletes.
            file = importPdfFile(Uri.fromFile(File(path)))
            val renderer = PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))
            val session = PdfRenderSession(UUID.randomUUID().toString(), file.nameWithoutExtension, file, renderer)
            openDocuments[session.id] = session
            result.success(
                mapOf("documentId" to session.id, "fileId" to session.fileId, "pageCount" to renderer.pageCount),
            )
        } catch (error: InvalidMediaFileException) {
            // No delete is needed here, because importPdfFile has already deleted its copy.
            result.error("invalid_pdf_file", error.message, null)
        } catch (error: Exception) {
            // Deletes the copy when the renderer cannot open it. file is still null if the copy
            // itself failed.
            file?.delete()
            result.error("open_pdf_failed", error.message ?: "The PDF cannot be opened", null)
        }
    }

    /**
     * Renders one page on white at scale times its size in points, into a PNG under tempDirectory.
     */
    private fun renderPdfPage(call: MethodCall, result: MethodChannel.Result) {
        // A missing documentId finds no session and is reported as not found.
        val session = openDocuments[call.argument<String>("documentId").orEmpty()]
        if (session == null) {
            unknownDocument(call, result)
            return
        }
        // The range check also rejects every index for a document with no pages.
        val pageIndex = call.argument<Int>("pageIndex") ?: 0
        if (pageIndex !in 0 until session.renderer.pageCount) {
            result.error("invalid_page_index", "Page $pageIndex is not in the document", null)
            return
        }
        // scale may arrive as an int or a double. Each side is rounded and kept at least 1 pixel.
        // For example, a 612 by 792 point page renders at 1224 by 1584 at scale 2, and at 1 by 1
        // at scale 0.
        val scale = call.argument<Number>("scale")?.toDouble() ?: 1.0
        try {
            // use closes the page even when rendering or writing fails.
            session.renderer.openPage(pageIndex).use { page ->
                val bitmap = Bitmap.createBitmap(
                    (page.width * scale).roundToInt().coerceAtLeast(1),
                    (page.height * scale).roundToInt().coerceAtLeast(1),
                    Bitmap.Config.ARGB_8888,
                )
                // Without this fill, areas the page does not paint stay transparent in the PNG.
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                val file = File(tempDirectory, "pdf_page_${UUID.randomUUID()}.png")
                // PNG is lossless, so the quality value has no effect.
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                result.success(
                    mapOf(
                        "path" to file.absolutePath,
                        "width" to bitmap.width,
                        "height" to bitmap.height,
                        "pageIndex" to pageIndex,
                    ),
                )
            }
        } catch (error: Exception) {
            result.error("render_pdf_page_failed", error.message ?: "The page cannot be rendered", null)
        }
    }

    private fun unknownDocument(call: MethodCall, result: MethodChannel.Result) {
        result.error("pdf_document_not_found", "No open PDF document ${call.argument<String>("documentId")}", null)
    }

    private fun launch(pending: PendingActivity, intent: Intent) {
        // One request at a time, so that no earlier caller is left without a reply.
        if (pendingRequest != null) {
            pending.result.error("media_request_active", "Another media request is active", null)
            return
        }
        // Set before the activity starts, and cleared again when no app can take the intent.
        pendingRequest = pending
        try {
            activity.startActivityForResult(intent, pending.requestCode)
        } catch (error: ActivityNotFoundException) {
            pendingRequest = null
            pending.result.error("media_picker_unavailable", error.message ?: "No app can pick this file", null)
        }
    }

    /**
     * The camera writes into a new file under tempDirectory through the FileProvider. It starts at
     * once when the camera permission is held, else after it is granted.
     */
    private fun capture(pending: PendingActivity) {
        if (pendingRequest != null) {
            pending.result.error("media_request_active", "Another media request is active", null)
            return
        }
        // The file is named before the camera writes it. Its content URI comes from the
        // FileProvider authority packageName.editor_media.
        val file = File(tempDirectory, "capture_${UUID.randomUUID()}.jpg")
        pendingRequest = pending.copyWithCapture(
            file,
            FileProvider.getUriForFile(activity, "${activity.packageName}.editor_media", file),
        )
        if (hasCameraPermission()) {
            runPendingAction()
        } else {
            // The request stays pending while permission is asked, so other media calls are
            // refused in the meantime.
            pendingPermissionAction = ActionThunk(this, 0)
            activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_EDITOR_PERMISSION_REQUEST_CODE)
        }
    }

    private fun hasCameraPermission() =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun openDocument(type: String) =
        Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type)

    private fun importPdfFile(uri: Uri): File {
        val file = copyToTemp(uri, "pdf_${UUID.randomUUID()}.pdf")
        // The stream is closed by use before a failed check deletes the file.
        if (!file.inputStream().use(::isPdf)) {
            file.delete()
            throw InvalidMediaFileException("The picked file is not a PDF")
        }
        return file
    }

    private fun copyToTemp(uri: Uri, name: String): File {
        val file = File(tempDirectory, name)
        // A resolver that returns no stream becomes an IOException. Copy errors propagate after
        // both streams are closed.
        val input = activity.contentResolver.openInputStream(uri) ?: throw IOException("$uri cannot be read")
        input.use { source -> FileOutputStream(file).use { source.copyTo(it) } }
        return file
    }

    private fun isPdf(input: InputStream) =
        ByteArray(PDF_SIGNATURE.size).let { input.read(it) == it.size && it.contentEquals(PDF_SIGNATURE) }

    companion object {
        /**
         * Each activity request and each permission request has its own code, so its answer can be
         * matched to the right request.
         */
        private const val IMAGE_REQUEST_CODE = 48101
        private const val CAPTURE_REQUEST_CODE = 48102
        private const val IMAGES_REQUEST_CODE = 48103
        private const val CAMERA_EDITOR_PERMISSION_REQUEST_CODE = 48104
        private const val CAMERA_SCANNER_PERMISSION_REQUEST_CODE = 48105
        private const val PDF_REQUEST_CODE = 48107
        private const val IMAGE_DOCUMENT_REQUEST_CODE = 48108
        private const val WEBVIEW_FILE_REQUEST_CODE = 48109
        private val PDF_SIGNATURE = "%PDF-".toByteArray()

        /**
         * Names an ML Kit barcode format; -1 and any other value are "UNKNOWN".
         */
        fun describeBarcodeFormat(format: Int): String = when (format) {
            Barcode.FORMAT_CODE_128 -> "CODE_128"
            Barcode.FORMAT_CODE_39 -> "CODE_39"
            Barcode.FORMAT_CODE_93 -> "CODE_93"
            Barcode.FORMAT_CODABAR -> "CODABAR"
            Barcode.FORMAT_DATA_MATRIX -> "DATA_MATRIX"
            Barcode.FORMAT_EAN_13 -> "EAN_13"
            Barcode.FORMAT_EAN_8 -> "EAN_8"
            Barcode.FORMAT_ITF -> "ITF"
            Barcode.FORMAT_QR_CODE -> "QR_CODE"
            Barcode.FORMAT_UPC_A -> "UPC_A"
            Barcode.FORMAT_UPC_E -> "UPC_E"
            Barcode.FORMAT_PDF417 -> "PDF417"
            Barcode.FORMAT_AZTEC -> "AZTEC"
            else -> "UNKNOWN"
        }
    }
}
