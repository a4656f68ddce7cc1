/*
 * Payment callback activity whose behavior is inherited unchanged from its base class.
 */
package uni.UNI28B01D7.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {


}
