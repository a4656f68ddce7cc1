/*
 * Answers two Flutter method-channel calls and rejects every other name with notImplemented.
 * "getAdapterInfo" returns a hard-coded manifest of channel names, each with a status string and a
 * list of method names. "getAttributionFingerprint" reads display metrics, locale, OS release and
 * default timezone from the Android context and returns them as a flat map. Nothing is cached, so
 * each call builds a fresh map. The manifest is literal data and is not derived from any handler
 * the code registers.
 */
package app.bluetooth.printer

import android.content.Context
import android.os.Build
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.TimeZone

class AdapterInfoHandler(private val context: Context) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Dispatch is by exact method name, and each branch answers the result exactly once.
        when (call.method) {
            "getAdapterInfo" -> result.success(
                mapOf(
                    "platform" to "android",
                    "adapterVersion" to 2,
                    "capabilities" to listOf(
                        "adapter_info",
                        "method_channel_manifest",
                        "attribution_fingerprint",
                    ),
                    "channels" to listOf(
                        channel(
                            "tomato_label/ohos_adapter",
                            "official",
                            listOf("getAdapterInfo", "getAttributionFingerprint"),
                        ),
                        channel(
                            "tomato_label/auth",
                            "pending",
                            listOf("authorize", "getCredentialState", "isProviderAvailable"),
                        ),
                        channel(
                            "tomato_label/editor_media",
                            "official",
                            listOf(
                                "pickImage",
                                "pickImageDocument",
                                "pickImages",
                                "pickPdf",
                                "pickWebViewFile",
                                "openPdf",
                                "renderPdfPage",
                                "closePdf",
                                "scanCode",
                            ),
                        ),
                        channel(
                            "tomato_label/guest_device_identity",
                            "official",
                            listOf("resolveGuestIdentity"),
                        ),
                        channel(
                            "tomato_label/font",
                            "official",
                            listOf(
                                "downloadFont",
                                "cancelDownload",
                                "registerFont",
                                "getLocalFonts",
                                "deleteFont",
                                "clearAllFonts",
                                "getFontStorageDirectory",
                            ),
                        ),
                        channel(
                            "tomato_label/printer",
                            "official",
                            listOf(
                                "discoverBluetoothPrinters",
                                "stopBluetoothDiscovery",
                                "pairBluetoothPrinter",
                                "submitBluetoothPairingPin",
                                "connectBluetoothPrinter",
                                "disconnectBluetoothPrinter",
                                "getBluetoothPrinterStatus",
                                "writeBluetoothPrinter",
                                "cancelBluetoothPrinterOperation",
                            ),
                        ),
                        channel(
                            "tomato_label/purchase",
                            "pending",
                            listOf(
                                "purchase",
                                "queryProducts",
                                "queryPurchases",
                                "restorePurchases",
                                "syncPurchases",
                            ),
                        ),
                        channel(
                            "tomato_label/share",
                            "official",
                            listOf("share", "saveImage", "launchExternalApp"),
                        ),
                        channel(
                            "tomato_label/vision",
                            "pending",
                            listOf("recognizeText"),
                        ),
                    ),
                ),
            )

            "getAttributionFingerprint" -> try {
                // A density of zero or less falls back to 1.0, so the divisions below never divide
                // by zero; with that fallback, screen_width equals the raw pixel width.
                val metrics = context.resources.displayMetrics
                val density = metrics.density.takeIf { it > 0f }?.toDouble() ?: 1.0
                val width = metrics.widthPixels.toDouble()
                val height = metrics.heightPixels.toDouble()
                // Uses the first configured locale as a language tag, and falls back to "zh-Hans"
                // when the locale list is empty.
                val locale = context.resources.configuration.locales
                    .takeIf { !it.isEmpty }
                    ?.let { it.get(0).toLanguageTag() }
                    ?: "zh-Hans"
                // Example: 1080x2400 pixels at density 2.75 gives screen_width ≈ 392.7 and
                // screen_height ≈ 872.7 in logical units, with physical_short 1080 and
                // physical_long 2400 in raw pixels, whatever the orientation. parseVersion turns a
                // release of "13_1" into "13.1" and one with no digits into "unknown".
                result.success(
                    mapOf(
                        "os" to "android",
                        "os_version" to parseVersion(Build.VERSION.RELEASE ?: "unknown"),
                        "screen_width" to width / density,
                        "screen_height" to height / density,
                        "pixel_ratio" to density,
                        "physical_short" to minOf(width, height),
                        "physical_long" to maxOf(width, height),
                        "language" to locale,
                        "timezone" to TimeZone.getDefault().id,
                    ),
                )
            } catch (error: Exception) {
                // Any exception is reported under one error code, with its message or toString()
                // when the message is null, and no details.
                result.error("attribution_fingerprint_failed", error.message ?: error.toString(), null)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Builds one manifest entry; every entry has the same three keys.
     */
    private fun channel(name: String, status: String, methods: List<String>): Map<String, Any> =
        mapOf("name" to name, "status" to status, "methods" to methods)

    // Keeps up to three dot-separated numeric components, e.g. "13.1.2".
    private fun parseVersion(raw: String): String =
        Regex("\\d+(?:\\.\\d+){0,2}")
            .find(raw.replace('_', '.'))
            ?.value
            ?: "unknown"
}
