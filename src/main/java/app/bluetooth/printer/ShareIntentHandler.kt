/*
 * Receives Android intents carrying a tomatolabel link or a shared PDF or Excel file and forwards
 * them to Flutter over an event channel. handleIntent skips repeats within two seconds, passes
 * links through as strings, and hands view or send uris to copySharedFile. copySharedFile picks an
 * extension, streams the content into a new cache directory, checks the leading bytes and emits
 * the absolute path. With no listener attached, the value waits in pendingLink until onListen, and
 * a newer value replaces an older one.
 */
package app.bluetooth.printer

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Log
import io.flutter.plugin.common.EventChannel
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

class ShareIntentHandler : EventChannel.StreamHandler {
    /**
     * Set by onListen and cleared by onCancel; while it is null, results go to pendingLink.
     */
    var eventSink: EventChannel.EventSink? = null
    var pendingLink: String? = null
    var lastIntentKey: String? = null
    var lastIntentTime: Long = 0

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events

        // A value stored while nobody listened is sent once and then cleared.
        pendingLink?.let {
            events.success(it)
            pendingLink = null
        }
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    fun handleIntent(context: Context, intent: Intent?) {
        if (intent == null) return

        // Android 13 and later use the typed getParcelableExtra overload; older versions use the
        // deprecated one.
        val sharedUri =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(
                    Intent.EXTRA_STREAM,
                    Uri::class.java,
                )
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            }

        // The same intent delivered again within two seconds is ignored.
        val key =
            ("${intent.action.orEmpty()}|${intent.type.orEmpty()}|${intent.data?.toString().orEmpty()}|${sharedUri?.toString().orEmpty()}")
                .takeUnless { it == "|||" }
        val now = System.currentTimeMillis()
        // Example: an identical intent arriving 1500 ms after the last one is dropped, while at
        // 2000 ms it is handled. An intent with no action, type, data or stream has a null key and
        // is never dropped.
        if (key != null && key == lastIntentKey && now - lastIntentTime < 2_000) {
            return
        }
        lastIntentKey = key
        lastIntentTime = now

        val dataUri = intent.data
        // Links are forwarded as the full uri string and end handling here, whatever the action.
        if (dataUri?.scheme == "tomatolabel") {
            val link = dataUri.toString()
            val sink = eventSink
            if (sink != null) {
                sink.success(link)
            } else {
                pendingLink = link
            }
            return
        }

        when (intent.action) {
            // VIEW takes the file from the data uri and SEND takes it from EXTRA_STREAM; other
            // actions do nothing.
            Intent.ACTION_VIEW -> {
                dataUri?.let { uri ->
                    copySharedFile(
                        context = context,
                        uri = uri,
                        mime = intent.type,
                    )
                }
            }
            Intent.ACTION_SEND -> {
                val uri =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(
                            Intent.EXTRA_STREAM,
                            Uri::class.java,
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                    }

                uri?.let { streamUri ->
                    copySharedFile(
                        context = context,
                        uri = streamUri,
                        mime = intent.type,
                    )
                }
            }
        }
    }

    /**
     * Any failure is logged and nothing is delivered; an unsupported type returns before any
     * directory or file is created.
     */
    fun copySharedFile(
        context: Context,
        uri: Uri,
        mime: String?,
    ) {
        var tempDir: File? = null
        var destinationFile: File? = null
        try {
            val extension = guessExtension(context, uri, mime)
            if (extension == null) {
                Log.w("tomatolabel", "[intent] Unsupported shared file type=$mime")
                return
            }

            // The time plus a random number gives each copy its own directory, so shares with the
            // same file name do not collide; a failed mkdirs aborts the copy.
            tempDir =
                File(
                    context.cacheDir,
                    "shared_file_${System.currentTimeMillis()}_${(0..999999).random()}",
                ).apply {
                    if (!mkdirs()) {
                        throw IllegalStateException("Could not create shared file directory")
                    }
                }
            destinationFile = File(tempDir, resolveFileName(context, uri, extension))

            // A null stream reaches the elvis after use and becomes an exception, so the catch
            // cleans up.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(destinationFile).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    // The first bytes are kept to check the file signature.
                    val signature = ByteArray(8)
                    var signatureLength = 0
                    var totalBytes = 0L

                    while (true) {
                        val bytesRead = input.read(buffer)
                        if (bytesRead < 0) break
                        if (bytesRead == 0) continue

                        totalBytes += bytesRead
                        // The cap is 80 MiB (83,886,080 bytes); passing it throws mid-copy, and
                        // the catch deletes the partial file.
                        if (totalBytes > 80L * 1024L * 1024L) {
                            throw IllegalArgumentException("Shared file is too large")
                        }

                        // Fills the eight signature bytes across as many reads as needed; reads of
                        // 3 then 10 bytes copy 3 then 5.
                        val signatureBytesToCopy =
                            minOf(signature.size - signatureLength, bytesRead)
                        if (signatureBytesToCopy > 0) {
                            System.arraycopy(
                                buffer,
                                0,
                                signature,
                                signatureLength,
                                signatureBytesToCopy,
                            )
                            signatureLength += signatureBytesToCopy
                        }

                        output.write(buffer, 0, bytesRead)
                    }

                    // Only the captured bytes are checked, so a file shorter than its type's
                    // prefix fails.
                    if (!matchesSignature(extension, signature.copyOf(signatureLength))) {
                        throw IllegalArgumentException("Shared file content does not match type")
                    }
                }
            } ?: throw IllegalArgumentException("Shared uri is not readable")

            val path = destinationFile.absolutePath
            val sink = eventSink
            if (sink != null) {
                sink.success(path)
            } else {
                pendingLink = path
            }
        } catch (e: Exception) {
            // Deleting the directory removes the file inside it too.
            tempDir?.deleteRecursively()
            destinationFile?.delete()
            Log.e("tomatolabel", "[intent] Error copying file: $e")
        }
    }

    /**
     * Returns the suffix of the first of display name, last path segment or whole uri that ends in
     * .pdf, .xlsx or .xls once the query and fragment are cut and the text is lowercased;
     * otherwise it maps the mime type. For example, 'Report.XLSX?x=1' gives '.xlsx'. Null means
     * the type is unsupported.
     */
    fun guessExtension(
        context: Context,
        uri: Uri,
        mime: String?,
    ): String? {
        sequenceOf(
            getDisplayName(context, uri),
            uri.lastPathSegment,
            uri.toString(),
        )
            .filterNotNull()
            .forEach { value ->
                val normalized = value.substringBefore('?').substringBefore('#').lowercase()
                when {
                    normalized.endsWith(".pdf") -> return ".pdf"
                    normalized.endsWith(".xlsx") -> return ".xlsx"
                    normalized.endsWith(".xls") -> return ".xls"
                }
            }

        return when (mime?.lowercase()) {
            "application/pdf" -> ".pdf"
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> ".xlsx"
            "application/vnd.ms-excel" -> ".xls"
            else -> null
        }
    }

    /**
     * Uses the display name, or else the decoded last path segment, with slashes and backslashes
     * replaced by underscores so the name stays one entry in the temp directory; empty, '.' or
     * '..' become shared_file. The extension is appended unless it is already there in any letter
     * case: 'scan' gives 'scan.pdf', and 'Scan.PDF' stays as it is.
     */
    fun resolveFileName(
        context: Context,
        uri: Uri,
        extension: String,
    ): String {
        val displayName =
            getDisplayName(context, uri)
                ?: uri.lastPathSegment
                    ?.let(Uri::decode)
                    ?.substringAfterLast('/')
                    ?.substringAfterLast('\\')
                    ?.trim()
        val fileName =
            displayName
                ?.replace('/', '_')
                ?.replace('\\', '_')
                ?.trim()
                ?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
                ?: "shared_file"
        return if (fileName.lowercase(Locale.ROOT).endsWith(extension)) {
            fileName
        } else {
            fileName + extension
        }
    }

    /**
     * Reads the display-name column of the first row; a query error, missing column, empty cursor
     * or blank name falls back to the decoded last path segment after the final slash or
     * backslash, or null if that is blank.
     */
    fun getDisplayName(
        context: Context,
        uri: Uri,
    ): String? {
        try {
            context.contentResolver
                .query(uri, null, null, null, null)?.use { cursor ->
                    val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (column >= 0 && cursor.moveToFirst()) {
                        cursor.getString(column)?.trim()?.takeIf(String::isNotEmpty)?.let { return it }
                    }
                }
        } catch (_: Exception) {
        }

        return uri.lastPathSegment
            ?.let(Uri::decode)
            ?.substringAfterLast('/')
            ?.substringAfterLast('\\')
            ?.trim()
            ?.takeIf(String::isNotEmpty)
    }

    /**
     * Compares the leading bytes with a fixed prefix per extension: five bytes for .pdf, two for
     * .xlsx and all eight for .xls; any other extension never matches.
     */
    fun matchesSignature(
        extension: String,
        bytes: ByteArray,
    ): Boolean =
        when (extension) {
            ".pdf" -> bytes.size >= 5 && bytes.copyOf(5).contentEquals("%PDF-".toByteArray())
            ".xlsx" -> bytes.size >= 2 && bytes[0] == 0x50.toByte() && bytes[1] == 0x4B.toByte()
            ".xls" ->
                bytes.size >= 8 &&
                    bytes.contentEquals(
                        byteArrayOf(
                            0xD0.toByte(),
                            0xCF.toByte(),
                            0x11.toByte(),
                            0xE0.toByte(),
                            0xA1.toByte(),
                            0xB1.toByte(),
                            0x1A.toByte(),
                            0xE1.toByte(),
                        ),
                    )
            else -> false
        }
}
