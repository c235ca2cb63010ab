package com.sollabex.ycxz

import android.app.Activity
import android.content.Intent
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UniActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** What the tests and the example do as the runtime, a page, the microphone and WeChat. */
object Host {
    /** The runtime's part: starts the pages' activity and hands it, with the app context, to UTSAndroid. */
    fun startUniActivity(): UniActivity {
        val activity = Robolectric.buildActivity(UniActivity::class.java).setup().get()
        UTSAndroid.init(activity.applicationContext, activity)
        return activity
    }

    /** A page's script function. */
    fun callback(block: (Any?) -> Unit) = object : UTSCallback() {
        override fun invoke(vararg args: Any?) = block(args.single())
    }

    /** The microphone gives these samples, then waits, as a blocking read does when all is quiet. */
    fun microphone(samples: ShortArray) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        var next = 0

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            val count = minOf(sizeInShorts, samples.size - next)
            if (count == 0) Thread.sleep(1)
            samples.copyInto(audioData, offsetInShorts, next, next + count)
            next += count
            return count
        }
    })

    /** Runs what the main thread was handed until done holds, for the given seconds at most. */
    fun idleMainLooperUntil(seconds: Long = 10, done: () -> Boolean) {
        val deadline = System.nanoTime() + seconds * 1_000_000_000
        while (!done() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** WeChat's part: opens an activity of the app by its exact name, as resolved through the manifest. */
    fun openAsWeChat(name: String): Activity {
        val intent = Intent().setClassName(BuildConfig.APPLICATION_ID, name)
        val activityInfo = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo
        check(activityInfo.exported) { "$name is not exported" }
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(activityInfo.name) as Class<Activity>, intent).create().get()
    }
}
