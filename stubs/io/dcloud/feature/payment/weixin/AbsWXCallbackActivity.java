/*
 * Stand-in for the hybrid-app runtime's WeChat login and share callback, a sign-in service that is
 * not rebuilt here: the activity closes as soon as it opens.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public abstract class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
