/*
 * Handles Flutter method-channel calls for third-party sign-in, and WeChat is the one provider
 * started here. The constructor builds the WeChat API client, registers the app and stores itself
 * in the companion instance so code outside the channel can reach it. authorizeWeChat checks
 * availability, sends an auth request with a random state, and keeps the Flutter result and state.
 * replyError completes and clears them.
 */
package app.bluetooth.printer

import android.app.Activity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID

class WeChatAuthHandler(activity: Activity) : MethodChannel.MethodCallHandler {
    val api: IWXAPI =
        WXAPIFactory.createWXAPI(
            activity.applicationContext,
            "YOUR_WECHAT_APP_ID",
            true,
        )

    /**
     * At most one authorization is in flight: a non-null pendingResult makes new requests fail
     * with auth_in_progress.
     */
    var pendingResult: MethodChannel.Result? = null
    var pendingState: String? = null

    init {
        instance = this
        api.registerApp("YOUR_WECHAT_APP_ID")
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (call.method) {
            "authorize" -> {
                // Any argument type is accepted and compared by its string form; a missing
                // provider falls to the unsupported branch.
                val provider = call.argument<Any>("provider")?.toString()
                val providerResult = result
                when (provider) {
                    "weixin" ->
                        authorizeWeChat(
                            result = providerResult,
                        )
                    "huawei" ->
                        providerResult.error(
                            "huawei_auth_sdk_missing",
                            "Android 不提供华为账号登录",
                            null,
                        )
                    else ->
                        providerResult.error(
                            "unsupported_provider",
                            "Unsupported auth provider: ${call.argument<Any>("provider")}",
                            null,
                        )
                }
            }
            "isProviderAvailable" -> {
                val provider = call.argument<Any>("provider")?.toString()
                // Only weixin can report available, and only when the app is installed and reports
                // a positive supported API level; every other provider gets false.
                val available =
                    provider == "weixin" &&
                        api.isWXAppInstalled &&
                        api.wxAppSupportAPI > 0
                result.success(mapOf("available" to available))
            }
            "getCredentialState" ->
                result.error(
                    "apple_credential_state_unavailable",
                    "Android 不提供 Apple 凭据状态查询",
                    null,
                )
            else -> result.notImplemented()
        }
    }

    private fun authorizeWeChat(
        result: MethodChannel.Result,
    ) {
        if (pendingResult != null) {
            result.error(
                "auth_in_progress",
                "已有授权请求正在进行",
                null,
            )
            return
        }

        if (!api.isWXAppInstalled) {
            result.error(
                "wechat_not_installed",
                "请先安装微信",
                null,
            )
            return
        }

        if (api.wxAppSupportAPI <= 0) {
            result.error(
                "wechat_api_unsupported",
                "当前微信版本不支持授权登录",
                null,
            )
            return
        }

        // A fresh random UUID per request makes each state value distinct; it is stored with the
        // result until cleared.
        val state = "tomato_label_${UUID.randomUUID()}"
        val request =
            SendAuth.Req().apply {
                scope = "snsapi_userinfo"
                this.state = state
            }

        // The result and state are stored before sendReq so that a failed send can be reported
        // through replyError, which reads them.
        pendingResult = result
        pendingState = state

        val sent = api.sendReq(request)
        if (!sent) {
            replyError(
                "wechat_authorization_failed",
                "无法打开微信授权",
            )
        }
    }

    fun replyError(
        code: String,
        message: String?,
    ) {
        // Both fields are cleared before replying, so a second call does nothing and a new
        // authorization can start.
        val result = pendingResult ?: return
        pendingResult = null
        pendingState = null
        result.error(code, message, null)
    }

    companion object {
        @JvmStatic
        var instance: WeChatAuthHandler? = null
    }
}
