/*
 * Handles three Flutter method-channel calls on Android: saving PNG bytes into the shared
 * Pictures/TomatoLabel folder, sharing text through the system chooser, and opening another app
 * from a URI. Image data is checked and named in onMethodCall, then written by saveBytesAndReply,
 * which uses MediaStore on Android 10 and later and a direct file write before that. Two paths
 * leave their reply unanswered here: a pre-Android-10 save without storage permission parks its
 * data in pendingSave, and a share shown in the chooser parks its reply in shareResult. While
 * either field is set, a second call of that kind is refused. argumentString normalises every
 * string argument.
 */
package app.bluetooth.printer

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.util.regex.Pattern

class PlatformActionHandler(private val activity: Activity) : MethodChannel.MethodCallHandler {
    /**
     * Reply for the share chooser that is still open; it is set only when the chooser is started
     * and cleared here only when starting it throws.
     */
    var shareResult: MethodChannel.Result? = null
    /**
     * Save waiting on the storage permission dialog; non-null means another permission-gated save
     * is refused.
     */
    var pendingSave: PendingSave? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "saveImage" -> {
                // Flutter's standard codec usually delivers a Uint8List as ByteArray, but int
                // arrays and lists are also accepted; toByte keeps only the low 8 bits, so 300
                // becomes 44, and a non-number list element becomes 0.
                val rawBytes = call.argument<Any>("bytes")
                val bytes = when (rawBytes) {
                    is ByteArray -> rawBytes
                    is IntArray -> ByteArray(rawBytes.size) { rawBytes[it].toByte() }
                    is List<*> -> ByteArray(rawBytes.size) { index ->
                        (rawBytes[index] as? Number)?.toInt()?.toByte() ?: 0
                    }
                    else -> null
                }
                // The cap is 25 × 1024 × 1024 = 26,214,400 bytes; an empty array or an
                // unrecognised argument type gets the same error.
                if (bytes == null || bytes.isEmpty() || bytes.size > 25 * 1024 * 1024) {
                    result.error("invalid_image_data", "图片数据异常", null)
                    return
                }
                // inJustDecodeBounds reads only the image header without allocating a bitmap, so
                // any format BitmapFactory cannot parse leaves the width or height non-positive
                // and is rejected before anything is written.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    result.error("invalid_image_data", "图片数据异常", null)
                    return
                }
                val fileName = argumentString(call, "fileName") ?: "label.png"
                // Replaces each of \ / : * ? " < > | with an underscore, then adds .png unless the
                // name already ends with it in any case; for example "a/b" becomes "a_b.png" and
                // "Tag.PNG" stays as it is.
                val safeName = Pattern.compile("[\\\\/:*?\"<>|]").matcher(fileName).replaceAll("_").trim()
                val outputName = safeName.ifEmpty { "label.png" }.let {
                    if (it.lowercase().endsWith(".png")) {
                        it
                    } else {
                        "$it.png"
                    }
                }
                // Before Android 10 the public Pictures directory needs WRITE_EXTERNAL_STORAGE;
                // from Android 10 on the MediaStore insert needs no permission, so this check is
                // skipped there.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) {
                    if (pendingSave != null) {
                        result.error("save_image_failed", "Another save operation is active", null)
                        return
                    }
                    // The call is not answered here; its bytes, name and reply wait in pendingSave
                    // until the permission dialog returns.
                    pendingSave = PendingSave(bytes, outputName, result)
                    activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 48202)
                    return
                }
                saveBytesAndReply(bytes, outputName, result)
            }

            "share" -> {
                val title = argumentString(call, "title")
                val text = argumentString(call, "text")
                val url = argumentString(call, "url")
                // argumentString has already turned blank values into null, so this rejects a call
                // whose three fields are all missing or blank.
                if (title == null && text == null && url == null) {
                    result.error("invalid_share_content", "分享内容不能为空", null)
                    return
                }
                // Non-null parts are joined with newlines, so title "A" plus url "u" gives "A\nu";
                // the title is also sent as the subject.
                val content = listOfNotNull(title, text, url).joinToString("\n")
                val sendIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, content)
                    if (title != null) {
                        putExtra(Intent.EXTRA_SUBJECT, title)
                    }
                }
                try {
                    val receivers = activity.packageManager.queryIntentActivities(
                        sendIntent,
                        PackageManager.MATCH_DEFAULT_ONLY
                    )
                    // With no app that accepts ACTION_SEND, a URL is still opened directly when
                    // one was given.
                    if (receivers.isEmpty()) {
                        if (url != null && launchUrl(url)) {
                            result.success(null)
                        } else {
                            result.error("share_failed", "没有可用的分享应用", null)
                        }
                    } else {
                        if (shareResult != null) {
                            result.error("share_failed", "Another share operation is active", null)
                            return
                        }
                        shareResult = result
                        // The reply stays unanswered after this call returns; it sits in
                        // shareResult until the chooser's activity result arrives.
                        activity.startActivityForResult(
                            Intent.createChooser(sendIntent, title),
                            48201
                        )
                    }
                } catch (error: ActivityNotFoundException) {
                    // Clearing the slot keeps a failed launch from blocking every later share.
                    shareResult = null
                    if (url != null && launchUrl(url)) {
                        result.success(null)
                    } else {
                        result.error("share_failed", error.message ?: "分享失败，请重试", null)
                    }
                } catch (error: Exception) {
                    shareResult = null
                    result.error("share_failed", error.message ?: "分享失败，请重试", null)
                }
            }

            "launchExternalApp" -> {
                val schemeText = argumentString(call, "scheme")
                if (schemeText == null) {
                    result.error("invalid_external_app_target", "应用启动地址不能为空", null)
                    return
                }
                val packageName = argumentString(call, "packageName")
                try {
                    val uri = try {
                        Uri.parse(schemeText)
                    } catch (_: Exception) {
                        null
                    }
                    val scheme = uri?.scheme
                    // A URI with no scheme, such as plain "abc", cannot be routed to an app and is
                    // rejected before any Intent is built.
                    if (scheme.isNullOrBlank()) {
                        result.error("invalid_external_app_target", "应用启动地址无效", null)
                        return
                    }
                    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                        if (packageName != null) {
                            // setPackage limits resolution to that one app, so the launch fails
                            // when that app is not installed, even if another app handles the
                            // scheme.
                            setPackage(packageName)
                        }
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    // Throwing here sends an unresolvable target into the same catch branch, and
                    // the same message, as a startActivity failure.
                    if (intent.resolveActivity(activity.packageManager) == null) {
                        throw ActivityNotFoundException("No activity handles $schemeText")
                    }
                    activity.startActivity(intent)
                    result.success(null)
                } catch (error: ActivityNotFoundException) {
                    result.error("launch_external_app_failed", "打开应用失败，请确认已安装该应用", null)
                } catch (error: Exception) {
                    result.error("launch_external_app_failed", error.message ?: "打开应用失败，请确认已安装该应用", null)
                }
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Every path answers result exactly once: a null Uri or any exception becomes an error, and a
     * SecurityException is reported separately as photo_permission_denied.
     */
    fun saveBytesAndReply(bytes: ByteArray, fileName: String, result: MethodChannel.Result) {
        try {
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveToMediaStore(fileName, bytes)
            } else {
                saveToPictures(fileName, bytes)
            } ?: run {
                result.error("save_image_failed", "保存图片失败", null)
                return
            }
            result.success(mapOf("status" to "saved", "uri" to uri.toString()))
        } catch (error: SecurityException) {
            result.error("photo_permission_denied", error.message ?: error.toString(), null)
        } catch (error: Exception) {
            result.error("save_image_failed", error.message ?: error.toString(), null)
        }
    }

    fun saveToMediaStore(fileName: String, bytes: ByteArray): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/TomatoLabel")
        }
        val resolver = activity.contentResolver
        // insert creates the MediaStore row before any bytes are written, and a null row means the
        // save failed.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        // Remove the half-written entry if opening, writing or closing fails
        try {
            val output = resolver.openOutputStream(uri)
                ?: throw IllegalStateException("Image output stream is unavailable")
            output.use { it.write(bytes) }
            return uri
        } catch (error: Exception) {
            // Deletes the half-created row, then rethrows so saveBytesAndReply maps the error.
            resolver.delete(uri, null, null)
            throw error
        }
    }

    fun saveToPictures(fileName: String, bytes: ByteArray): Uri? {
        // RELATIVE_PATH exists only from Android 10, so older devices write straight into the same
        // Pictures/TomatoLabel folder on disk.
        val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TomatoLabel")
        if (!directory.exists() && !directory.mkdirs()) {
            return null
        }
        val outputFile = File(directory, fileName)
        // FileOutputStream truncates, so a file of the same name is overwritten.
        FileOutputStream(outputFile).use { it.write(bytes) }
        val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outputFile))
        activity.sendBroadcast(scanIntent)
        return Uri.fromFile(outputFile)
    }

    /**
     * Any failure to start the activity becomes false, so callers can fall back to an error reply.
     */
    fun launchUrl(url: String): Boolean {
        return try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (error: Exception) {
            false
        }
    }

    companion object {
        /**
         * Any argument type is converted with toString and trimmed, so 42 becomes "42", while a
         * missing, null or whitespace-only value becomes null.
         */
        fun argumentString(call: MethodCall, name: String): String? {
            return call.argument<Any>(name)
                ?.toString()
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
        }
    }
}
