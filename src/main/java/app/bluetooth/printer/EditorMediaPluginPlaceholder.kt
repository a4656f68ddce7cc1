package app.bluetooth.printer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

// TEMP placeholder until the editor media branch is merged.
class EditorMediaPlugin(val activity: Activity) : MethodChannel.MethodCallHandler {
    var disposed = false
    var channel: MethodChannel? = null
    val tempDirectory = File(activity.filesDir, "editor_media")
    internal var pendingRequest: PendingActivity? = null
    var pendingScanResult: MethodChannel.Result? = null
    var pendingPermissionAction: (() -> Unit)? = null
    internal val openDocuments = mutableMapOf<String, PdfRenderSession>()
    fun readImage(uri: Uri, source: String): Any? = null
    fun importPdf(uri: Uri): Any? = null
    fun collectUris(data: Intent?, uri: Uri, allowMultiple: Boolean): Any? = null
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) = result.notImplemented()
    companion object {
        fun describeBarcodeFormat(format: Int): String = format.toString()
    }
}
