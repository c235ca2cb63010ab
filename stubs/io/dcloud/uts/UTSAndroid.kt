/*
 * Stand-in for the hybrid-app runtime's UTSAndroid (no registry serves io.dcloud.uts). The runtime
 * hands it the app context and the activity that shows the pages; the modules read them and the
 * cache folder from it, and register here for that activity's permission answers.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import java.io.File

object UTSAndroid {
    private var appContext: Context? = null
    private var uniActivity: Activity? = null
    internal val permissionsResultHooks = mutableListOf<(Int, Array<String>, IntArray) -> Unit>()

    /** The runtime's part, when it starts the pages' activity. */
    fun init(appContext: Context, uniActivity: UniActivity) {
        this.appContext = appContext
        this.uniActivity = uniActivity
    }

    fun getAppContext(): Context? = appContext

    fun getUniActivity(): Activity? = uniActivity

    /** The app's cache folder, ending in a separator. */
    fun getAppCachePath(): String? = appContext?.let { it.cacheDir.path + File.separator }

    fun onAppActivityRequestPermissionsResult(hook: (requestCode: Int, permissions: Array<String>, grantResults: IntArray) -> Unit) {
        permissionsResultHooks.add(hook)
    }
}

/** The activity that shows the pages: it hands each permission answer to every registered hook. */
open class UniActivity : Activity() {
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        UTSAndroid.permissionsResultHooks.forEach { it(requestCode, permissions, grantResults) }
    }
}
