/*
 * Exercises the app's platform channels through DartSide, which sends a method call on a named
 * channel. DartSide exposes the answer as a value, an error code with details, or a kind such as
 * notImplemented. The RunningApp rule starts the activity for each test, and controller and dart
 * are getters, so they always read the rule's current objects. The tests cover the adapter
 * manifest, the device fingerprint and a guest identity that must persist. They also cover the
 * sign-in, payment and vision channels, which here answer with fixed error codes.
 */
package com.km.flutter_label_app

import host.DartSide
import host.RunningApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    @get:Rule
    val app = RunningApp()
    private val controller get() = app.controller
    private val dart get() = app.dart


    @Test
    fun everyChannelInTheAdapterManifestIsRegistered() {
        val info = dart.call("tomato_label/ohos_adapter", "getAdapterInfo").value as Map<*, *>
        val names = (info["channels"] as List<*>).map { (it as Map<*, *>)["name"] }
        // The manifest lists nine channels. Each must answer an unknown method with
        // notImplemented, which shows a handler is attached under that name.
        assertEquals(9, names.size)
        names.forEach { name ->
            assertTrue("$name", dart.call(name as String, "noSuchMethod").kind == "notImplemented")
        }
        // The adapter channel itself follows the same rule.
        assertEquals("notImplemented", dart.call("tomato_label/ohos_adapter", "noSuchMethod").kind)
    }

    @Test
    fun fingerprintGivesTheLogicalScreenSize() {
        val print = dart.call("tomato_label/ohos_adapter", "getAttributionFingerprint").value as Map<*, *>
        val metrics = controller.get().resources.displayMetrics
        assertEquals("android", print["os"])
        // screen_width is in logical pixels: widthPixels divided by density, so 1080 at density
        // 2.625 gives about 411.4.
        assertEquals(metrics.widthPixels / metrics.density.toDouble(), print["screen_width"] as Double, 0.001)
        // physical_short is the shorter screen side in raw pixels, passed as a Double.
        assertEquals(minOf(metrics.widthPixels, metrics.heightPixels).toDouble(), print["physical_short"])
        // The version has one to three dot-separated numbers, such as 14 or 13.0.1.
        assertTrue((print["os_version"] as String).matches(Regex("\\d+(\\.\\d+){0,2}")))
    }

    @Test
    fun guestIdentityStaysTheSameAcrossCallsAndRestarts() {
        val first = dart.call("tomato_label/guest_device_identity", "resolveGuestIdentity").value as Map<*, *>
        // The id is guest_, then a hex run, an underscore and exactly eight hex digits.
        assertTrue((first["deviceId"] as String).matches(Regex("guest_[0-9a-f]+_[0-9a-f]{8}")))
        assertEquals(first, dart.call("tomato_label/guest_device_identity", "resolveGuestIdentity").value)
        // recreate destroys and rebuilds the activity, and a new DartSide wraps the new instance,
        // so an equal answer shows the identity survives the activity.
        val restarted = DartSide(controller.recreate().get())
        assertEquals(first, restarted.call("tomato_label/guest_device_identity", "resolveGuestIdentity").value)
    }

    @Test
    fun sdkChannelsWithoutWeChatAnswerAsTheirCodeSays() {
        assertEquals("vision_sdk_missing", dart.call("tomato_label/vision", "recognizeText").code)
        val weixin = mapOf("provider" to "weixin")
        assertEquals(mapOf("available" to false), dart.call("tomato_label/auth", "isProviderAvailable", weixin).value)
        assertEquals("wechat_not_installed", dart.call("tomato_label/auth", "authorize", weixin).code)
        assertEquals("huawei_auth_sdk_missing", dart.call("tomato_label/auth", "authorize", mapOf("provider" to "huawei")).code)
        // A provider that is not a string, such as 7, is refused as unsupported.
        assertEquals("unsupported_provider", dart.call("tomato_label/auth", "authorize", mapOf("provider" to 7)).code)
        assertEquals("apple_credential_state_unavailable", dart.call("tomato_label/auth", "getCredentialState").code)

        // Even an order whose payParams has every field fails at payment. A payload with its own
        // appid is checked against the app's id, and a mismatch returns that foreign id in
        // details.
        val order = mapOf(
            "orderNo" to "A1",
            "payload" to mapOf("payParams" to mapOf("partnerid" to "p", "prepayid" to "pp", "noncestr" to "n", "timestamp" to "1", "sign" to "s")),
        )
        assertEquals("wechat_pay_failed", dart.call("tomato_label/purchase", "purchase", order).code)
        val foreign = dart.call("tomato_label/purchase", "purchase", mapOf("payload" to mapOf("appid" to "wx1")))
        assertEquals("wechat_pay_app_id_mismatch", foreign.code)
        assertEquals("wx1", (foreign.details as Map<*, *>)["payloadAppId"])
        // A request without a payload map is rejected as invalid.
        assertEquals("invalid_wechat_pay_payload", dart.call("tomato_label/purchase", "purchase", mapOf("sign" to "s")).code)
        // Querying purchases answers an empty list, while product query, restore and sync each
        // fail with their own code.
        assertEquals(mapOf("purchases" to emptyList<Any>()), dart.call("tomato_label/purchase", "queryPurchases").value)
        assertEquals("product_query_failed", dart.call("tomato_label/purchase", "queryProducts").code)
        assertEquals("purchase_restore_failed", dart.call("tomato_label/purchase", "restorePurchases").code)
        assertEquals("purchase_sync_failed", dart.call("tomato_label/purchase", "syncPurchases").code)
    }
}
