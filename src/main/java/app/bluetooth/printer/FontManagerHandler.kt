/*
 * Serves Flutter method-channel calls that keep an in-memory catalogue of fonts and report a
 * private storage directory for them. Downloads happen elsewhere: registerFont only records a font
 * as downloaded at a given path, cancelDownload resets it to not downloaded, and deleteFont and
 * clearAllFonts drop entries. The catalogue lives only as long as this handler instance and is
 * never written to disk.
 */
package app.bluetooth.printer

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

internal class FontManagerHandler(private val context: Context) : MethodChannel.MethodCallHandler {
    /**
     * Keyed by the trimmed font value and kept in insertion order, so getLocalFonts lists fonts in
     * first-registration order; writing to an existing key replaces its entry without moving it.
     */
    private val fonts = linkedMapOf<String, Map<String, Any>>()

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "registerFont" -> {
                val fontValue = call.readStringArgument("fontValue")
                if (fontValue == null) {
                    result.error("invalid_font_value", "字体标识不能为空", null)
                    return
                }

                val localPath = call.readStringArgument("localPath")
                if (localPath == null) {
                    result.error("invalid_font_path", "字体本地路径不能为空", null)
                    return
                }

                // Overwrites any earlier entry for the same value, including one left by
                // cancelDownload.
                fonts[fontValue] = mapOf(
                    "value" to fontValue,
                    "status" to "downloaded",
                    "localPath" to localPath,
                    "progress" to 100,
                )
                result.success(
                    mapOf(
                        "status" to "registered",
                        "fontValue" to fontValue,
                        "localPath" to localPath,
                    ),
                )
            }

            "downloadFont" -> {
                // Always fails, because the message says Android downloads are done on the Dart
                // side and native code only records the result.
                result.error("font_download_not_implemented", "Android 字体下载由 Dart 层完成，原生只做登记", null)
            }

            "deleteFont" -> {
                val fontValue = call.readStringArgument("fontValue")
                if (fontValue == null) {
                    result.error("invalid_font_value", "字体标识不能为空", null)
                    return
                }

                // Succeeds even when the value was never registered.
                fonts.remove(fontValue)
                result.success(
                    mapOf(
                        "status" to "deleted",
                        "fontValue" to fontValue,
                    ),
                )
            }

            "cancelDownload" -> {
                val fontValue = call.readStringArgument("fontValue")
                if (fontValue == null) {
                    result.error("invalid_font_value", "字体标识不能为空", null)
                    return
                }

                // Creates the entry if it is absent; the new map has no localPath key, so a
                // previously registered path is dropped.
                fonts[fontValue] = mapOf(
                    "value" to fontValue,
                    "status" to "notDownloaded",
                    "progress" to 0,
                )
                result.success(
                    mapOf(
                        "status" to "cancelled",
                        "fontValue" to fontValue,
                    ),
                )
            }

            "getLocalFonts" -> {
                result.success(mapOf("fonts" to fonts.values.toList()))
            }

            "clearAllFonts" -> {
                fonts.clear()
                result.success(mapOf("status" to "cleared"))
            }

            "getFontStorageDirectory" -> {
                try {
                    // mkdirs creates any missing parents under the app's internal files directory
                    // and leaves an existing directory alone.
                    val dir = File(context.filesDir, "tomato_label_app/fonts").apply {
                        mkdirs()
                    }
                    result.success(mapOf("directory" to dir.absolutePath))
                } catch (error: Exception) {
                    result.error("font_storage_directory_failed", error.message ?: error.toString(), null)
                }
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Accepts any argument type through toString, so 42 gives "42" and "  Roboto " gives "Roboto",
     * while a missing or all-whitespace argument gives null.
     */
    private fun MethodCall.readStringArgument(name: String): String? =
        argument<Any>(name)?.toString()?.trim()?.takeIf(String::isNotEmpty)
}
