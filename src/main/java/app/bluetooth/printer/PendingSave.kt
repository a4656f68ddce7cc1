/*
 * Bundles image bytes, file name and the Flutter reply awaiting permission.
 */
package app.bluetooth.printer

import io.flutter.plugin.common.MethodChannel

data class PendingSave(
    val bytes: ByteArray,
    val fileName: String,
    val result: MethodChannel.Result
)
