/*
 * Opens both WeChat entry activities the way WeChat does, by class name resolved through the
 * manifest. It checks that each finishes right after creation, and that the pay one also reports
 * RESULT_CANCELED.
 */
package com.sollabex.ycxz.wxapi

import android.app.Activity
import com.sollabex.ycxz.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WxapiTest {
    @Test
    fun weChatOpensTheEntryActivityByNameAndItCloses() {
        assertTrue(Host.openAsWeChat("com.sollabex.ycxz.wxapi.WXEntryActivity").isFinishing)
    }

    @Test
    fun weChatOpensThePayEntryActivityByNameAndItAnswersUnpaid() {
        val activity = Host.openAsWeChat("com.sollabex.ycxz.wxapi.WXPayEntryActivity")
        assertTrue(activity.isFinishing)
        // Activity has no public getter for its result, so the code is read from the shadow.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
