/*
 * Adds nothing to AbsWXPayCallbackActivity, so all its behaviour comes from that base class.
 */
package com.eltatro.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
