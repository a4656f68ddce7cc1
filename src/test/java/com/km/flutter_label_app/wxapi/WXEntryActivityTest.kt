/*
 * Checks the WeChat paths of the app: sign-in through the tomato_label/auth channel and payment
 * through tomato_label/purchase, with host.WeChat installing WeChat and giving its answers. A
 * sign-in is started with waitMs = 0 so its reply is still pending when WeChat answers, and that
 * answer is expected to complete it. A payment is only handed to WeChat and is not reported as a
 * purchase, and the entry activity started without a WeChat answer is expected to finish at once.
 */
package com.km.flutter_label_app.wxapi

import com.km.flutter_label_app.MainActivity
import com.tencent.mm.opensdk.modelpay.PayReq
import host.DartSide
import host.WeChat
import host.RunningApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
    @get:Rule
    val app = RunningApp()
    private val controller get() = app.controller
    private val activity get() = app.activity
    private val dart get() = app.dart


    /**
     * Starts a weixin sign-in, checks it is still pending, then lets WeChat answer with the given
     * outcome; the returned reply carries that outcome.
     */
    private fun signIn(answer: String): DartSide.Reply {
        val reply = dart.call("tomato_label/auth", "authorize", mapOf("provider" to "weixin"), waitMs = 0)
        assertEquals(null, reply.kind)
        WeChat.answer(activity, answer)
        return reply
    }

    @Test
    fun weChatsAnswerCompletesThePendingSignIn() {
        WeChat.install(activity)
        val granted = signIn("granted").value as Map<*, *>
        assertTrue((granted["code"] as String).startsWith("wx-code-"))
        assertTrue((granted["state"] as String).startsWith("tomato_label_"))
        // A cancelled answer and a stale one are each turned into their own error code instead of
        // a code and state.
        assertEquals("wechat_auth_cancelled", signIn("cancelled").code)
        assertEquals("wechat_auth_state_mismatch", signIn("stale").code)
        // Each answer cleared the pending request, so a new sign-in can start.
        assertEquals(null, dart.call("tomato_label/auth", "authorize", mapOf("provider" to "weixin"), waitMs = 0).kind)
    }

    @Test
    fun aPayRequestGoesToWeChatAndTheOrderStaysUnpaid() {
        WeChat.install(activity)
        val payParams = mapOf("partnerId" to "1900", "prepayId" to "wx201", "nonceStr" to "n1", "timeStamp" to "1700000000", "sign" to "S1")
        val reply = dart.call("tomato_label/purchase", "purchase", mapOf("orderNo" to "A103", "payload" to mapOf("payParams" to payParams)))
        // The call succeeds as soon as the request is sent to WeChat, not when payment completes.
        assertEquals(mapOf("success" to true, "orderNo" to "A103", "provider" to "weixin", "message" to "微信支付已提交"), reply.value)
        val sent = shadowOf(activity).nextStartedActivity
        // The request goes to WeChat's WXPayEntryActivity as an explicit intent, with the PayReq
        // fields in its extras, so prepayId reads back as wx201.
        assertEquals("com.tencent.mm.plugin.base.stub.WXPayEntryActivity", sent.component!!.className)
        assertEquals("wx201", PayReq().apply { fromBundle(sent.extras) }.prepayId)
        // A submitted payment is not listed by queryPurchases, so the list stays empty.
        assertEquals(mapOf("purchases" to emptyList<Any>()), dart.call("tomato_label/purchase", "queryPurchases").value)
    }

    @Test
    fun anIntentNotFromWeChatIsDropped() {
        // Started with no WeChat data in its intent, the entry activity is already finishing after
        // setup.
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        assertTrue(entry.isFinishing)
    }
}
