/*
 * Typed options for a permission request: the permission names plus success and fail callbacks.
 */
package uts.sdk.modules.mmPermission

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class PermissionAndroidObject(
    // 需要申请的权限列表
    @JsonNotNull
    open var names: UTSArray<String>,
    @JsonNotNull
    open var success: (result: Any) -> Unit,
    @JsonNotNull
    open var fail: (error: Any) -> Unit
) : UTSObject()
