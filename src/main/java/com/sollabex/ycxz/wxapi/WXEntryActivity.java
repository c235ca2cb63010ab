/*
 * Adds no members; all behavior is inherited from AbsWXCallbackActivity.
 */
package com.sollabex.ycxz.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
