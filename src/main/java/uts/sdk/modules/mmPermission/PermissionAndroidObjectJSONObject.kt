/*
 * JSON-object form of the same options; reading any lateinit field before it is set throws.
 */
package uts.sdk.modules.mmPermission

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class PermissionAndroidObjectJSONObject : UTSJSONObject() {
    open lateinit var names:UTSArray<String>
    open lateinit var success: UTSCallback
    open lateinit var fail:UTSCallback
}
