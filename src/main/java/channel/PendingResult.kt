package channel

import io.flutter.plugin.common.MethodChannel

/**
 * A channel result waiting to be answered on the main thread (DispatchRunnable kind 14).
 */
class PendingResult(val result: MethodChannel.Result)
