/*
 * Stand-in for the hybrid-app runtime's WeChat payment callback, a billing service that is not
 * rebuilt here: the activity answers unpaid (RESULT_CANCELED) and closes as soon as it opens.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public abstract class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
