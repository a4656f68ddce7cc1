/*
 * Answers resolveGuestIdentity with a device id that persists in private shared preferences, tags
 * it with the app type, and reports any failure as a channel error.
 */
package app.bluetooth.printer

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID

internal class GuestIdentityHandler(private val context: Context) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "resolveGuestIdentity" -> {
                try {
                    val deviceId = getOrCreateDeviceId()
                    result.success(
                        mapOf(
                            "deviceId" to deviceId,
                            "appType" to "app_android",
                        ),
                    )
                } catch (error: Exception) {
                    result.error("guest_identity_failed", error.message ?: error.toString(), null)
                }
            }

            else -> result.notImplemented()
        }
    }

    private fun getOrCreateDeviceId(): String {
        val prefs = context.getSharedPreferences("guest_device_identity", Context.MODE_PRIVATE)
        // A stored blank id counts as missing and gets replaced.
        prefs.getString("device_id", null)?.takeIf(String::isNotBlank)?.let {
            return it
        }

        // The format is guest_, then the clock in lowercase hex, an underscore, and the first 8
        // hex digits of a dashless random UUID; a clock of 4096 ms gives guest_1000_ followed by
        // those digits.
        val generated = "guest_${System.currentTimeMillis().toString(16)}_${
            UUID.randomUUID().toString().replace("-", "").take(8)
        }"
        // apply writes in the background, so the id is returned without waiting for the write.
        prefs.edit().putString("device_id", generated).apply()
        return generated
    }
}
