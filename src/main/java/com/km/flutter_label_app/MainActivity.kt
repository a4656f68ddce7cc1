/*
 * Hosts the Flutter UI and connects it to native features. configureFlutterEngine binds each named
 * method or event channel to a handler object, and five of those handlers are lazily created
 * fields so that this activity's callbacks can reach their pending state. Permission and activity
 * results arrive here and are routed by request code to the waiting printer, editor-media or share
 * handler, which then completes the stored Flutter results. Launch and later intents go to the
 * share-intent stream handler. onDestroy tears down the printer and editor handlers once each,
 * guarded by their disposed flags, and releases the auth and purchase state.
 */
package com.km.flutter_label_app

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import biz.beizi.adn.ad.download.service.b_2
import app.bluetooth.printer.AdapterInfoHandler
import app.bluetooth.printer.BluetoothPrinterPlugin
import app.bluetooth.printer.CaptureKind
import app.bluetooth.printer.EditorMediaPlugin
import app.bluetooth.printer.FontManagerHandler
import app.bluetooth.printer.GuestIdentityHandler
import channels.InvalidMediaFileException
import com.google.mlkit.vision.barcode.common.Barcode
import app.bluetooth.printer.PlatformActionHandler
import app.bluetooth.printer.ShareIntentHandler
import app.bluetooth.printer.TextRecognitionHandler
import app.bluetooth.printer.WeChatAuthHandler
import app.bluetooth.printer.WeChatPayHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    /**
     * Each lazy delegate is read with .value in the engine setup, the result callbacks and
     * onDestroy, so all of them share one handler instance. The first read creates it, wherever
     * that read happens.
     */
    private val printerPlugin = lazy { BluetoothPrinterPlugin(this) }
    private val editorMediaPlugin = lazy { EditorMediaPlugin(this) }
    private val sharePlugin = lazy { PlatformActionHandler(this) }
    private val authPlugin = lazy { WeChatAuthHandler(this) }
    private val purchasePlugin = lazy { WeChatPayHandler(this) }
    /**
     * Created eagerly, unlike the handlers above. Both onCreate and onNewIntent pass every
     * incoming intent to it, and it also serves as the stream handler of the intent event channel.
     */
    private val intentStreamHandler = ShareIntentHandler()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // One binary messenger carries every channel registered below, so each channel name must
        // be unique on this engine.
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "tomato_label/ohos_adapter")
            .setMethodCallHandler(AdapterInfoHandler(applicationContext))

        val printer = printerPlugin.value
        // disposed is reset so that a handler which onDestroy marked as disposed can serve a newly
        // configured engine again. The channel is stored on the plugin so that onDestroy can
        // detach its call handler later.
        printer.disposed = false
        val printerChannel = MethodChannel(messenger, "tomato_label/printer")
        printerChannel.setMethodCallHandler(printer)
        printer.channel = printerChannel
        // receiverRegistered is set only once the receiver below is registered, and onDestroy
        // unregisters only while it is true. This keeps a second engine configuration from
        // registering the same receiver twice.
        if (!printer.receiverRegistered) {
            // The filter covers device discovery, discovery end, bond changes, pairing requests
            // and adapter state changes, and all of these broadcasts reach the plugin's
            // eventReceiver.
            val filter = IntentFilter()
            filter.addAction(BluetoothDevice.ACTION_FOUND)
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST)
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            // API level 33 and above takes a separate registration path through b_2.n, while older
            // levels register on the activity directly.
            if (Build.VERSION.SDK_INT >= 33) {
                b_2.n(printer.activity, printer.eventReceiver, filter)
            } else {
                printer.activity.registerReceiver(printer.eventReceiver, filter)
            }
            printer.receiverRegistered = true
        }

        val editor = editorMediaPlugin.value
        editor.disposed = false
        // Drop editor temp files older than one day.
        val editorCutoff = System.currentTimeMillis() - TEMP_FILE_MAX_AGE_MS
        // listFiles returns null when the directory is absent or unreadable, and the safe call
        // then skips the sweep. As an example, a file last modified 25 hours ago is deleted, while
        // one from 23 hours ago is kept.
        editor.tempDirectory.listFiles()?.forEach { file ->
            if (file.lastModified() < editorCutoff) {
                file.delete()
            }
        }
        val editorChannel = MethodChannel(messenger, "tomato_label/editor_media")
        editorChannel.setMethodCallHandler(editor)
        editor.channel = editorChannel

        MethodChannel(messenger, "tomato_label/guest_device_identity")
            .setMethodCallHandler(GuestIdentityHandler(applicationContext))
        MethodChannel(messenger, "tomato_label/font")
            .setMethodCallHandler(FontManagerHandler(applicationContext))
        MethodChannel(messenger, "tomato_label/share").setMethodCallHandler(sharePlugin.value)
        MethodChannel(messenger, "tomato_label/auth").setMethodCallHandler(authPlugin.value)
        MethodChannel(messenger, "tomato_label/purchase").setMethodCallHandler(purchasePlugin.value)
        // The purchase handler serves both a method channel and the purchase_updates event
        // channel, so one WeChatPayHandler instance backs both.
        EventChannel(messenger, "tomato_label/purchase_updates").setStreamHandler(purchasePlugin.value)
        MethodChannel(messenger, "tomato_label/vision")
            .setMethodCallHandler(TextRecognitionHandler())

        // Drop shared files older than one day from the cache directory.
        val appContext = applicationContext.applicationContext
        val sharedCutoff = System.currentTimeMillis() - TEMP_FILE_MAX_AGE_MS
        appContext.cacheDir.listFiles()?.forEach { file ->
            if (file.name.startsWith("shared_file_") && file.lastModified() < sharedCutoff) {
                file.deleteRecursively()
            }
        }
        EventChannel(messenger, "tomato_label/intent").setStreamHandler(intentStreamHandler)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen is kept on for as long as this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The launching intent is handed over here, so content the app was started with is
        // forwarded too, not only content delivered later.
        intentStreamHandler.handleIntent(applicationContext, intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent goes straight to the handler. getIntent still returns the launching
        // intent because setIntent is not called.
        intentStreamHandler.handleIntent(applicationContext, intent)
    }

    /**
     * Routing order is: the two camera codes first, then the image-save code, then Bluetooth. Any
     * other code falls through to super.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        val editor = editorMediaPlugin.value
        if (requestCode == CAMERA_EDITOR_PERMISSION_REQUEST_CODE ||
            requestCode == CAMERA_SCANNER_PERMISSION_REQUEST_CODE
        ) {
            // An empty grantResults array counts as a denial, just as any single denied entry
            // does.
            val granted = grantResults.isNotEmpty() && grantResults.all {
                it == PackageManager.PERMISSION_GRANTED
            }
            if (!granted) {
                if (requestCode == CAMERA_EDITOR_PERMISSION_REQUEST_CODE) {
                    // Denial fails the editor request, deletes the capture file prepared for it,
                    // and clears it so that a later activity result cannot match it.
                    editor.pendingRequest?.result?.error(
                        "camera_permission_denied",
                        "Camera permission was not granted",
                        null,
                    )
                    editor.pendingRequest?.captureFile?.delete()
                    editor.pendingRequest = null
                } else {
                    editor.pendingScanResult?.error(
                        "camera_permission_denied",
                        "Camera permission was not granted",
                        null,
                    )
                    editor.pendingScanResult = null
                }
                // Cleared on both denial paths so that a later grant cannot run a stale action.
                editor.pendingPermissionAction = null
                return
            }
            // The action is read and cleared before it is invoked. If running it stores a new
            // pending action, that new action is therefore not wiped afterwards.
            val action = editor.pendingPermissionAction
            editor.pendingPermissionAction = null
            action?.invoke()
            return
        }
        val share = sharePlugin.value
        if (requestCode == SAVE_IMAGE_PERMISSION_REQUEST_CODE) {
            // A result with no pending save is ignored. The pending save is cleared before the
            // reply so that it is answered only once.
            val pending = share.pendingSave ?: return
            share.pendingSave = null
            val result = pending.result
            if (grantResults.isNotEmpty() && grantResults.all {
                    it == PackageManager.PERMISSION_GRANTED
                }
            ) {
                // saveBytesAndReply takes over the reply, so nothing more is sent from here.
                share.saveBytesAndReply(pending.bytes, pending.fileName, result)
            } else {
                result.error("photo_permission_denied", "没有图片写入权限", null)
            }
            return
        }
        val plugin = printerPlugin.value
        if (requestCode != BLUETOOTH_PERMISSION_REQUEST_CODE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        // Reset whatever the outcome, so a later request can be issued again.
        plugin.permissionRequested = false
        val granted = grantResults.isNotEmpty() && grantResults.all {
            it == PackageManager.PERMISSION_GRANTED
        }
        // The waiters are copied and the list is cleared before any of them resumes. A
        // continuation that queues a new waiter while running therefore leaves it for the next
        // result, and it is not lost or iterated mid-loop.
        val waiters = plugin.permissionWaiters.toList()
        plugin.permissionWaiters.clear()
        if (!granted) {
            waiters.forEach {
                it.result.error(
                    "bluetooth_permission_denied",
                    "Bluetooth permission was not granted",
                    mapOf("permissions" to permissions.asList()),
                )
            }
            return
        }
        waiters.forEach { it.continuation.invoke() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val plugin = printerPlugin.value
        // Routing order is: Bluetooth enable, scanner, the editor's pending request with a
        // matching code, share, and otherwise super.
        if (requestCode == BLUETOOTH_ENABLE_REQUEST_CODE) {
            val waiters = plugin.enableWaiters.toList()
            plugin.enableWaiters.clear()
            // The waiters are released either when the enable prompt returns RESULT_OK or when the
            // adapter already reports enabled, so an adapter switched on by other means still
            // counts as success.
            if (resultCode == Activity.RESULT_OK || plugin.getAdapter()?.isEnabled == true) {
                waiters.forEach { it.continuation.invoke() }
            } else {
                waiters.forEach {
                    it.result.error(
                        "bluetooth_disabled",
                        "Bluetooth is disabled",
                        null,
                    )
                }
            }
            return
        }
        val editor = editorMediaPlugin.value
        if (requestCode == SCANNER_REQUEST_CODE) {
            // A scanner result with no pending Flutter call is dropped. The pending call is
            // cleared first so that it is answered only once.
            val pending = editor.pendingScanResult ?: return
            editor.pendingScanResult = null
            val error = data?.getStringExtra("tomato_label.scan.error")
            // Precedence: an error extra wins even with RESULT_OK. A non-OK result without an
            // error replies null. Only an OK result with non-empty text becomes a success map.
            when {
                error != null -> pending.error("scan_failed", error, null)
                resultCode != Activity.RESULT_OK -> pending.success(null)
                else -> {
                    val value = data?.getStringExtra("tomato_label.scan.text").orEmpty()
                    if (value.isEmpty()) {
                        pending.error("scan_failed", "Scanner returned an empty value", null)
                        return
                    }
                    // When there is no data or no format extra, the format falls back to
                    // FORMAT_UNKNOWN.
                    val format = data?.getIntExtra("tomato_label.scan.format", Barcode.FORMAT_UNKNOWN) ?: Barcode.FORMAT_UNKNOWN
                    // The rect is built only when the left extra is present, and any other side
                    // that is absent reads as 0. For example, left 10, top 20, right 110 and
                    // bottom 70 give a width of 100 and a height of 50 in the reply.
                    val rect = if (data != null && data.hasExtra("tomato_label.scan.rect.left")) {
                        android.graphics.Rect(
                            data.getIntExtra("tomato_label.scan.rect.left", 0),
                            data.getIntExtra("tomato_label.scan.rect.top", 0),
                            data.getIntExtra("tomato_label.scan.rect.right", 0),
                            data.getIntExtra("tomato_label.scan.rect.bottom", 0),
                        )
                    } else {
                        null
                    }
                    val xs = data?.getIntArrayExtra("tomato_label.scan.corners.x")
                    val ys = data?.getIntArrayExtra("tomato_label.scan.corners.y")
                    // Corners are paired by index only when both arrays exist and match in length.
                    // For example, xs [1,2] with ys [3] gives null here and an empty cornerPoints
                    // list in the reply.
                    val corners = if (xs != null && ys != null && xs.size == ys.size) {
                        xs.indices.map { index -> android.graphics.Point(xs[index], ys[index]) }
                    } else {
                        null
                    }
                    // The scanned text is repeated under text, result and origin.originalValue,
                    // and the described format is repeated under three keys.
                    pending.success(
                        mapOf(
                            "text" to value,
                            "result" to value,
                            "scanType" to EditorMediaPlugin.describeBarcodeFormat(format),
                            "origin" to mapOf(
                                "originalValue" to value,
                                "scanType" to EditorMediaPlugin.describeBarcodeFormat(format),
                                "scanTypeName" to EditorMediaPlugin.describeBarcodeFormat(format),
                                "scanCodeRect" to rect?.let {
                                    mapOf(
                                        "left" to it.left,
                                        "top" to it.top,
                                        "right" to it.right,
                                        "bottom" to it.bottom,
                                        "width" to it.width(),
                                        "height" to it.height(),
                                    )
                                },
                                "cornerPoints" to (
                                    corners?.map {
                                        mapOf("x" to it.x, "y" to it.y)
                                    } ?: emptyList()
                                    ),
                            ),
                        ),
                    )
                }
            }
            return
        }
        val pending = editor.pendingRequest
        // A missing or non-matching editor request sends the result on to the share check or to
        // super.
        if (pending == null || requestCode != pending.requestCode) {
            if (requestCode == SHARE_REQUEST_CODE) {
                // The share result is cleared and completed with null whatever resultCode is.
                sharePlugin.value.shareResult?.let { shareResult ->
                    sharePlugin.value.shareResult = null
                    shareResult.success(null)
                }
                return
            }
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        editor.pendingRequest = null
        // The URI is resolved in this order: the intent's data, then the first clip item, then the
        // request's captureUri.
        val uri = data?.data
            ?: data?.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
            ?: pending.captureUri
        val captureFile = pending.captureFile
        val result = pending.result
        // The finally block deletes the capture file on every path, including the early return and
        // both catch blocks, unless a branch sets this flag.
        var keepCaptureFile = false
        try {
            if (resultCode != Activity.RESULT_OK || uri == null) {
                result.success(
                    if (pending.kind == CaptureKind.IMAGES || pending.kind == CaptureKind.WEBVIEW_FILE) {
                        emptyList<Any>()
                    } else {
                        null
                    },
                )
                return
            }
            when (pending.kind) {
                CaptureKind.IMAGE -> {
                    result.success(editor.readImage(uri, pending.source))
                }
                CaptureKind.IMAGES -> {
                    val uris = ArrayList<Uri>()
                    val maxCount = pending.maxCount
                    val clipData = data?.clipData
                    if (clipData != null) {
                        // Clip items are capped at maxCount. For example, five picked images with
                        // a maxCount of 3 keep the first three.
                        val count = minOf(clipData.itemCount, maxCount)
                        for (index in 0 until count) {
                            uris.add(clipData.getItemAt(index).uri)
                        }
                    }
                    if (uris.isEmpty()) uris.add(uri)
                    // take applies the cap to the single-URI fallback as well, so a maxCount of 0
                    // replies with an empty list.
                    result.success(uris.take(maxCount).map { editor.readImage(it, pending.source) })
                }
                CaptureKind.PDF -> {
                    result.success(editor.importPdf(uri))
                }
                CaptureKind.WEBVIEW_FILE -> {
                    // The captured file is handed on to the web view, so it is not deleted here.
                    keepCaptureFile = true
                    result.success(editor.collectUris(data, uri, pending.allowMultiple))
                }
            }
        } catch (error: InvalidMediaFileException) {
            // Conditions are checked in order: PDF and IMAGES map by kind first, and the
            // image-document request code then decides before the WEBVIEW_FILE check. A
            // WEBVIEW_FILE request carrying that code would therefore get invalid_image_file.
            result.error(
                when {
                    pending.kind == CaptureKind.PDF -> "invalid_pdf_file"
                    pending.kind == CaptureKind.IMAGES -> "pick_images_failed"
                    pending.requestCode == IMAGE_DOCUMENT_REQUEST_CODE ->
                        "invalid_image_file"
                    pending.kind == CaptureKind.WEBVIEW_FILE -> "pick_webview_file_failed"
                    else -> "pick_image_failed"
                },
                error.message,
                null,
            )
        } catch (error: Exception) {
            // The when covers every CaptureKind, and a null exception message is replaced by a
            // fixed text.
            result.error(
                when (pending.kind) {
                    CaptureKind.IMAGE -> if (
                        pending.requestCode == IMAGE_DOCUMENT_REQUEST_CODE
                    ) {
                        "pick_image_document_failed"
                    } else {
                        "pick_image_failed"
                    }
                    CaptureKind.IMAGES -> "pick_images_failed"
                    CaptureKind.PDF -> "pick_pdf_failed"
                    CaptureKind.WEBVIEW_FILE -> "pick_webview_file_failed"
                },
                error.message ?: "Media selection failed",
                null,
            )
        } finally {
            if (!keepCaptureFile) {
                captureFile?.delete()
            }
        }
    }

    override fun onDestroy() {
        // Printer and editor teardown run only while disposed is false, so a repeated call skips
        // them. The auth and purchase cleanup runs on every call.
        val plugin = printerPlugin.value
        if (!plugin.disposed) {
            plugin.disposed = true
            // Active work is stopped first (discovery, pairing, connect, write, session). Only
            // after that are the receiver, the channel, queued main-thread callbacks and the
            // executor released.
            plugin.discoveryRequest?.finish("stopped")
            plugin.discoveryRequest = null
            plugin.pairingOperation?.cancel(false)
            plugin.pairingOperation = null
            plugin.connectOperation?.close("bluetooth_plugin_disposed", false)
            plugin.connectOperation = null
            plugin.writeJob?.cancel("bluetooth_plugin_disposed", false)
            plugin.disconnectSession("disposed")
            if (plugin.receiverRegistered) {
                try {
                    plugin.activity.unregisterReceiver(plugin.eventReceiver)
                } catch (_: IllegalArgumentException) { }
                plugin.receiverRegistered = false
            }
            plugin.channel?.setMethodCallHandler(null)
            plugin.channel = null
            // Passing null removes every pending callback and message on this handler.
            plugin.mainHandler.removeCallbacksAndMessages(null)
            // shutdownNow interrupts running tasks and discards the ones still queued.
            plugin.executor.shutdownNow()
            plugin.permissionWaiters.clear()
            plugin.enableWaiters.clear()
        }
        val editor = editorMediaPlugin.value
        if (!editor.disposed) {
            editor.disposed = true
            editor.pendingPermissionAction = null
            editor.pendingRequest?.captureFile?.delete()
            editor.pendingRequest = null
            // A pending scan call is failed with an error reply rather than left waiting.
            editor.pendingScanResult?.error(
                "editor_media_disposed",
                "Editor media plugin is disposed",
                null,
            )
            editor.pendingScanResult = null
            // Every open document is closed before the map is cleared.
            editor.openDocuments.values.forEach { document -> document.close() }
            editor.openDocuments.clear()
            editor.channel?.setMethodCallHandler(null)
            editor.channel = null
        }
        val auth = authPlugin.value
        // The static instance is cleared only when it is this activity's handler, so a handler set
        // by another activity stays in place.
        if (WeChatAuthHandler.instance === auth) WeChatAuthHandler.instance = null
        auth.pendingResult?.error("auth_unavailable", "授权宿主已释放", null)
        auth.pendingResult = null
        auth.pendingState = null
        auth.api.detach()
        val purchase = purchasePlugin.value
        // wxApi is nullable, so detach runs only when it is set, and it is then dropped.
        purchase.wxApi?.detach()
        purchase.wxApi = null
        super.onDestroy()
    }

    private companion object {
        /**
         * Each request code is distinct, so every result callback can route by code alone.
         */
        const val BLUETOOTH_PERMISSION_REQUEST_CODE = 48021
        const val BLUETOOTH_ENABLE_REQUEST_CODE = 48022
        const val CAMERA_EDITOR_PERMISSION_REQUEST_CODE = 48104
        const val CAMERA_SCANNER_PERMISSION_REQUEST_CODE = 48105
        const val SCANNER_REQUEST_CODE = 48106
        const val IMAGE_DOCUMENT_REQUEST_CODE = 48108
        const val SHARE_REQUEST_CODE = 48201
        const val SAVE_IMAGE_PERMISSION_REQUEST_CODE = 48202
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, the one-day age limit shared by both temp-file
         * sweeps.
         */
        const val TEMP_FILE_MAX_AGE_MS = 86_400_000L
    }
}
