/*
 * Pairs a pending channel result with the action to run later.
 */
package app.bluetooth.printer

import io.flutter.plugin.common.MethodChannel

internal data class PermissionWaiter(
    val result: MethodChannel.Result,
    val continuation: () -> Unit
)
