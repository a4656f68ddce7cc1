/*
 * Answers recognizeText with a vision_sdk_missing error every time, and reports any other method
 * as not implemented.
 */
package app.bluetooth.printer

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class TextRecognitionHandler : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "recognizeText" -> result.error("vision_sdk_missing", "Android OCR 尚未接入", null)
            else -> result.notImplemented()
        }
    }
}
