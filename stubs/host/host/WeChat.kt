// Stand-in for WeChat (a sign-in and billing service, not rebuilt). install() puts a package
// com.tencent.mm into Robolectric's package manager, signed with the certificate the WeChat SDK checks
// for (read from the SDK itself) and naming its pay entry, so that the SDK sees WeChat installed and
// sends it pay requests. answer() replies to the last sign-in request the app sent, as WeChat does:
// it starts the app's wxapi.WXEntryActivity with the answer. A pay request is never answered.
package host

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.km.flutter_label_app.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object WeChat {
    private const val PACKAGE = "com.tencent.mm"
    /** The activity that takes pay requests; it shows WeChat's payment page and answers nothing. */
    private const val PAY_ENTRY = "$PACKAGE.plugin.base.stub.WXPayEntryActivity"

    fun install(activity: Activity) {
        val sdkClass = MMessageActV2::class.java.classLoader!!
            .getResourceAsStream("com/tencent/mm/opensdk/openapi/WXApiImplComm.class")!!.readBytes()
        val certificate = Regex("30820[0-9a-f]{600,}").find(String(sdkClass, Charsets.ISO_8859_1))!!.value
        shadowOf(activity.packageManager).installPackage(
            PackageInfo().apply {
                packageName = PACKAGE
                @Suppress("DEPRECATION")
                signatures = arrayOf(Signature(certificate))
                applicationInfo = ApplicationInfo().apply {
                    packageName = PACKAGE
                    metaData = Bundle().apply {
                        putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000)
                        putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PAY_ENTRY)
                    }
                }
            },
        )
    }

    /** Answers the last sign-in request: "granted", "cancelled", or "stale" (granted for another state). */
    fun answer(activity: Activity, kind: String) {
        val request = generateSequence { shadowOf(activity).nextStartedActivity }
            .lastOrNull { it.component?.packageName == PACKAGE } ?: error("WeChat got no request")
        val state = SendAuth.Req(request.extras).state
        val resp = SendAuth.Resp().apply {
            errCode = if (kind == "cancelled") BaseResp.ErrCode.ERR_USER_CANCEL else BaseResp.ErrCode.ERR_OK
            code = if (kind == "cancelled") null else "wx-code-" + state.hashCode().toUInt()
            this.state = if (kind == "stale") "$state-old" else state
            lang = "zh_CN"
            country = "CN"
        }
        val bundle = Bundle().also(resp::toBundle)
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
        val wechat = activity.createPackageContext(PACKAGE, 0)
        MMessageActV2.send(wechat, MMessageActV2.Args().apply {
            targetPkgName = activity.packageName
            content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID"
            this.bundle = bundle
        })
        val delivery = shadowOf(activity.application).nextStartedActivity
        Robolectric.buildActivity(WXEntryActivity::class.java, delivery).setup()
    }
}
