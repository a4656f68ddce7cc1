/*
 * Turns WeChat's replies to a sign-in started elsewhere into one answer for the waiting caller.
 * Both launch paths pass the intent to handle, where the SDK's handleIntent calls back onReq or
 * onResp on this activity. onResp reads and clears the pending result and state held by
 * WeChatAuthHandler.instance, and answers with either a map of the granted code or an error code
 * and message. Each path ends in finish.
 */
package com.km.flutter_label_app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.bluetooth.printer.WeChatAuthHandler
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * WeChat starts <application id>.wxapi.WXEntryActivity with its answer to a request. The answer to
 * a sign-in goes to the pending request of WeChatAuthHandler, and the activity finishes.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // onNewIntent does not replace the activity's intent by itself, so setIntent keeps
        // getIntent in step with the newest reply.
        setIntent(intent)
        handle(intent)
    }

    /**
     * If there is no handler or api, the null-checked chain yields null, and the != true test
     * treats that like a rejected intent.
     */
    private fun handle(intent: Intent) {
        // An intent the SDK does not accept as WeChat's answer is dropped.
        if (WeChatAuthHandler.instance?.api?.handleIntent(intent, this) != true) finish()
    }

    /**
     * Requests that start in WeChat are not served here; the activity just closes.
     */
    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        val handler = WeChatAuthHandler.instance
        // Other response types, or a reply that arrives while no handler exists, send nothing but
        // still reach finish below.
        if (resp is SendAuth.Resp && handler != null) {
            val result = handler.pendingResult
            // Branch order matters: the state check must come before the plain ERR_OK branch,
            // because both match a granted reply and the first true branch wins.
            when {
                // A null pending result means no caller is waiting, for example because an earlier
                // reply already used it, so this answer is dropped.
                result == null -> Unit
                // A granted answer must carry the state sent with the request, or it belongs to
                // another request.
                resp.errCode == BaseResp.ErrCode.ERR_OK && resp.state != handler.pendingState ->
                    handler.replyError("wechat_auth_state_mismatch", "微信授权状态不一致")
                resp.errCode == BaseResp.ErrCode.ERR_OK -> {
                    // Both fields are cleared before success, so a repeated delivery of the same
                    // reply falls into the null branch above.
                    handler.pendingResult = null
                    handler.pendingState = null
                    result.success(
                        mapOf(
                            "provider" to "weixin",
                            "code" to resp.code,
                            "state" to resp.state,
                            "lang" to resp.lang,
                            "country" to resp.country,
                            "url" to resp.url,
                        ),
                    )
                }
                resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ->
                    handler.replyError("wechat_auth_cancelled", "已取消微信授权")
                resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED ->
                    handler.replyError("wechat_auth_denied", "微信授权被拒绝")
                else -> handler.replyError("wechat_authorization_failed", resp.errStr ?: "微信授权失败")
            }
        }
        finish()
    }
}
