/*
 * Adds nothing to AbsWXCallbackActivity, so all its behaviour comes from that base class.
 */
package com.eltatro.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
