/*
 * Starts WeChat app payments from a Flutter purchase call and answers the store-related methods
 * with fixed replies. purchase first rejects a payload whose AppID differs from the configured
 * one, then builds a PayReq from fields that may sit at the top level or inside nested payloads.
 * Only a request whose required fields are all filled and that passes the SDK's checkArgs is sent.
 * The SDK client is then created, registered and used in that order, and the reply reports only
 * whether WeChat accepted the request. Its event channel side emits nothing.
 */
package app.bluetooth.printer

import android.app.Activity
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class WeChatPayHandler(
    private val activity: Activity
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Client from the latest purchase call; it is kept on the handler after the call returns.
     */
    var wxApi: IWXAPI? = null

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "purchase" -> {
                // Non-map arguments are treated as an empty map, which leaves the required fields
                // missing and ends in invalid_wechat_pay_payload.
                val arguments = call.arguments as? Map<*, *> ?: emptyMap<Any, Any>()
                val payloads = PayUtils.collectPayloads(arguments)
                val payloadAppId = PayUtils.firstStringValue(arguments, payloads, "appId", "appid")
                // A missing AppID passes this check and the configured one is filled in later;
                // only a different one is reported, with both IDs in the error details.
                if (payloadAppId != null && payloadAppId != "YOUR_WECHAT_APP_ID") {
                    result.error(
                        "wechat_pay_app_id_mismatch",
                        "微信支付 AppID 与客户端配置不一致，请检查服务端配置",
                        mapOf(
                            "configuredAppId" to "YOUR_WECHAT_APP_ID",
                            "payloadAppId" to payloadAppId
                        )
                    )
                    return
                }
                val requestArguments = call.arguments as? Map<*, *> ?: emptyMap<Any, Any>()
                val requestPayloads = PayUtils.collectPayloads(requestArguments)
                val requestAppId = PayUtils.firstStringValue(requestArguments, requestPayloads, "appId", "appid")
                // A payload with a different AppID or any blank required field is rejected as invalid
                val request = if (requestAppId == null || requestAppId == "YOUR_WECHAT_APP_ID") {
                    PayReq().apply {
                        appId = "YOUR_WECHAT_APP_ID"
                        // Each field is looked up under several alternative key spellings, such as
                        // partnerId, partnerid or mchId, since server payloads name them
                        // differently.
                        partnerId = PayUtils.firstStringValue(requestArguments, requestPayloads, "partnerId", "partnerid", "mchId")
                        prepayId = PayUtils.firstStringValue(requestArguments, requestPayloads, "prepayId", "prepayid")
                        nonceStr = PayUtils.firstStringValue(requestArguments, requestPayloads, "nonceStr", "noncestr")
                        timeStamp = PayUtils.firstStringValue(requestArguments, requestPayloads, "timeStamp", "timestamp")
                        // When no package field is given, the fixed value "Sign=WXPay" used by
                        // WeChat app payments is filled in.
                        packageValue = PayUtils.firstStringValue(requestArguments, requestPayloads, "packageValue", "package") ?: "Sign=WXPay"
                        sign = PayUtils.firstStringValue(requestArguments, requestPayloads, "sign", "paySign")
                        signType = PayUtils.firstStringValue(requestArguments, requestPayloads, "signType")
                        // extData falls back to the top-level orderNo only, not to nested
                        // payloads.
                        extData = PayUtils.firstStringValue(requestArguments, requestPayloads, "extData") ?: PayUtils.toNonBlankString(requestArguments["orderNo"])
                    }.takeIf { payReq ->
                        !payReq.appId.isNullOrBlank() &&
                            !payReq.partnerId.isNullOrBlank() &&
                            !payReq.prepayId.isNullOrBlank() &&
                            !payReq.nonceStr.isNullOrBlank() &&
                            !payReq.timeStamp.isNullOrBlank() &&
                            !payReq.packageValue.isNullOrBlank() &&
                            !payReq.sign.isNullOrBlank() &&
                            payReq.checkArgs()
                    }
                } else {
                    null
                }
                if (request == null) {
                    result.error("invalid_wechat_pay_payload", "微信支付参数异常，请重新创建订单", null)
                    return
                }
                // The third argument asks the SDK to check the WeChat app's signature.
                val api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID", true)
                wxApi = api
                try {
                    // Installation is checked before registering, so a device without WeChat gets
                    // the install message and never reaches registerApp.
                    if (!api.isWXAppInstalled) {
                        result.error("wechat_pay_failed", "请先安装微信", null)
                        return
                    }
                    if (!api.registerApp("YOUR_WECHAT_APP_ID")) {
                        result.error("wechat_pay_failed", "微信支付 SDK 注册失败，请检查 Android 包名和签名配置", null)
                        return
                    }
                    // A false return means the request could not be handed to WeChat, and the user
                    // saw nothing.
                    if (!api.sendReq(request)) {
                        result.error("wechat_pay_rejected", "微信支付拉起失败，请重试", null)
                        return
                    }
                    // Success means only that WeChat accepted the request; the payment result is
                    // not part of this reply, and orderNo is echoed back trimmed, or as an empty
                    // string when absent.
                    result.success(
                        mapOf(
                            "success" to true,
                            "orderNo" to call.argument<Any>("orderNo")?.toString()?.trim().orEmpty(),
                            "provider" to "weixin",
                            "message" to "微信支付已提交"
                        )
                    )
                } catch (error: Exception) {
                    // Blank exception messages are replaced with the generic retry text.
                    result.error("wechat_pay_failed", error.message?.takeIf { it.isNotBlank() } ?: "微信支付失败，请重试", null)
                }
            }

            "queryProducts" -> result.error("product_query_failed", "Android 商品查询 SDK 尚未接入", null)
            "queryPurchases" -> result.success(mapOf("purchases" to emptyList<Map<String, String>>()))
            "restorePurchases" -> result.error("purchase_restore_failed", "Android 恢复购买暂未接入商店 SDK", null)
            "syncPurchases" -> result.error("purchase_sync_failed", "Android 购买同步暂未接入商店 SDK", null)
            else -> result.notImplemented()
        }
    }

    /**
     * Listening sends no events and keeps no sink, so cancelling has nothing to release.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) = Unit

    override fun onCancel(arguments: Any?) = Unit
}
