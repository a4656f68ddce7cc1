// Stand-in for the uni-app runtime's WeChat Pay result screen, which the app's
// wxapi.WXPayEntryActivity extends; the payment itself is the runtime's and is not rebuilt.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;

public abstract class AbsWXPayCallbackActivity extends Activity {
}
