/*
 * Checks, requests and judges Android runtime permissions for callers that name them by integer
 * ids. Each id maps to a manifest permission string, and each answer maps to 1 for granted or 0
 * for not. Each public method reports through a completion callback instead of a return value. A
 * request sends the current statuses at once and parks the callback and those statuses in the
 * singleton PermissionCallbackManager. When the activity's answer comes back under request code
 * 1001, the manager merges it over the parked statuses, calls the parked callback and clears both.
 */
package uts.sdk.modules.mmPermission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.console

class Permission {

  /**
   * 检查权限状态
   */
  public fun checkPermissionStatus(
    permission: Int,
    context: Context,
    activity: Activity,
    completeCallback: (status: Int) -> Unit
  ) {
    try {
      val permissionString = permissionToString(permission)
      val result = ContextCompat.checkSelfPermission(context, permissionString)

      val mappedStatus = if (result == PackageManager.PERMISSION_GRANTED) 1 else 0

      completeCallback(mappedStatus)

    } catch (e: Exception) {
      // -1 marks a failed check, apart from 0 for denied, so callers can tell the two apart.
      completeCallback(-1) // ERROR状态
    }
  }

  /**
   * shouldShowRequestPermissionRationale方法
   */
  public fun shouldShowRequestPermissionRationale(
    permissionId: Int,
    context: Context,
    activity: Activity,
    completeCallback: (shouldShow: Boolean) -> Unit
  ) {
    try {
      val permissionString = permissionToString(permissionId)
      val result = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionString)
      completeCallback(result)
    } catch (e: Exception) {
      // On failure the caller gets false, the same answer as when no rationale is due.
      completeCallback(false)
    }
  }

  /**
   * 请求权限 - 使用统一的状态映射
   */
  public fun requestPermissions(
    permissions: UTSArray<Int>,
    context: Context,
    activity: Activity,
    completeCallback: (statusMap: Map<Int, Int>?, error: Map<String, String>?) -> Unit
  ) {
    try {
      // 转换权限ID为字符串
      val permissionStrings = mutableListOf<String>()
      // Keyed by id, so a repeated id in the input keeps one entry, while permissionStrings keeps
      // every string, repeats included.
      val initialStatusMap = mutableMapOf<Int, Int>()

      for (permId in permissions) {
        val permString = permissionToString(permId)
        permissionStrings.add(permString)

        // 检查初始状态
        val initialStatus = ContextCompat.checkSelfPermission(context, permString)
        val mappedStatus = if (initialStatus == PackageManager.PERMISSION_GRANTED) 1 else 0
        initialStatusMap[permId] = mappedStatus

        console.log("Permission $permId ($permString) initial status: $initialStatus -> mappedStatus: $mappedStatus")
      }

      // 检查需要请求的权限
      val permissionsToRequest = permissionStrings.filter {
        // The filter runs on strings, so two ids that share one, such as 3 and 5, put that string
        // into the request twice.
        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
      }

      // When nothing is missing, no request is made and the callback runs exactly once.
      if (permissionsToRequest.isEmpty()) {
        console.log("All permissions already granted")
        completeCallback(initialStatusMap, null)
      } else {
        console.log("Requesting permissions: $permissionsToRequest")
        // The first touch of the manager here runs its init block, which registers the result hook
        // before the request goes out. The const request code alone would not do this, since it is
        // inlined. Both setters must run before requestPermissions so the answer finds this
        // callback and these statuses.
        PermissionCallbackManager.setInitialResults(initialStatusMap)
        // Only one callback is held, so a second request before the first answer replaces it, and
        // the first caller never gets its answer.
        PermissionCallbackManager.setRequestCallback(completeCallback)

        // The user's answer arrives later in onRequestPermissionsResult under this request code,
        // which hands it to the callback set above. The call below sends the statuses from before
        // the request.
        ActivityCompat.requestPermissions(
          activity,
          permissionsToRequest.toTypedArray(),
          PermissionCallbackManager.REQUEST_CODE_PERMISSIONS
        )

        console.log("Permission request sent, will check results after delay...")

        // 立即返回初始状态，实际结果需要通过其他方式获取
        completeCallback(initialStatusMap, null)
      }

    } catch (e: Exception) {
      console.log("Error in requestPermissions: ${e.message}")
      // On an exception the status map is null, and the error map carries code "-1" and the
      // exception message.
      completeCallback(null, mapOf(
        "code" to "-1",
        "msg" to (e.message ?: "Unknown error")
      ))
    }
  }

  /**
   * 检查权限是否被永久拒绝
   */
  public fun isPermissionPermanentlyDenied(
    permissionId: Int,
    context: Context,
    activity: Activity,
    completeCallback: (isPermanentlyDenied: Boolean) -> Unit
  ) {
    try {
      val permissionString = permissionToString(permissionId)
      val isGranted = ContextCompat.checkSelfPermission(context, permissionString) == PackageManager.PERMISSION_GRANTED
      // Android also gives false for a permission never asked for, so an unasked, ungranted
      // permission reports true here as well.
      val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionString)

      // 如果权限未授予且不应该显示理由，可能是永久拒绝
      val isPermanentlyDenied = !isGranted && !shouldShowRationale

      completeCallback(isPermanentlyDenied)
    } catch (e: Exception) {
      console.log("Error in isPermissionPermanentlyDenied: ${e.message}")
      // A failure reports false, the same as not permanently denied.
      completeCallback(false)
    }
  }

  // 将权限ID转换为字符串
  private fun permissionToString(permissionId: Int): String {
    // Several ids share a string: 0 and 37 give read calendar, 3 to 5 fine location, 6, 9, 10 and
    // 15 read storage, 7 and 14 record audio, and 21 and 30 Bluetooth connect. Any other id,
    // including a negative one, falls back to write storage, so this never throws.
    return when (permissionId) {
      // 日历权限
      0 -> Manifest.permission.READ_CALENDAR
      36 -> Manifest.permission.WRITE_CALENDAR
      37 -> Manifest.permission.READ_CALENDAR

      // 相机权限
      1 -> Manifest.permission.CAMERA

      // 联系人权限
      2 -> Manifest.permission.READ_CONTACTS

      // 位置权限
      3, 4, 5 -> Manifest.permission.ACCESS_FINE_LOCATION

      6 -> Manifest.permission.READ_EXTERNAL_STORAGE
      7 -> Manifest.permission.RECORD_AUDIO
      8 -> Manifest.permission.READ_PHONE_STATE
      9 -> Manifest.permission.READ_EXTERNAL_STORAGE
      15 -> Manifest.permission.READ_EXTERNAL_STORAGE

      // 其他支持的权限
      10 -> Manifest.permission.READ_EXTERNAL_STORAGE
      12 -> Manifest.permission.BODY_SENSORS
      13 -> Manifest.permission.READ_SMS
      14 -> Manifest.permission.RECORD_AUDIO
      17 -> Manifest.permission.POST_NOTIFICATIONS
      18 -> Manifest.permission.ACCESS_MEDIA_LOCATION
      19 -> Manifest.permission.ACTIVITY_RECOGNITION
      21, 30 -> Manifest.permission.BLUETOOTH_CONNECT
      28 -> Manifest.permission.BLUETOOTH_SCAN
      29 -> Manifest.permission.BLUETOOTH_ADVERTISE
      31 -> Manifest.permission.NEARBY_WIFI_DEVICES
      32 -> Manifest.permission.READ_MEDIA_VIDEO
      33 -> Manifest.permission.READ_MEDIA_AUDIO
      35 -> Manifest.permission.BODY_SENSORS_BACKGROUND

      else -> Manifest.permission.WRITE_EXTERNAL_STORAGE
    }
  }

  // 权限回调管理器，用于在设备上正确处理权限请求结果
  object PermissionCallbackManager {
    /**
     * Ties the activity's answer to this manager; onRequestPermissionsResult ignores any other
     * code.
     */
    const val REQUEST_CODE_PERMISSIONS = 1001

    /**
     * Held in the singleton, so this and initialResults are shared by every Permission instance
     * and hold at most one pending request.
     */
    private var requestCallback: ((statusMap: Map<Int, Int>?, error: Map<String, String>?) -> Unit)? = null
    private var initialResults = mutableMapOf<Int, Int>()

    init {
      // The runtime hands the uni activity's permission answers to this hook.
      UTSAndroid.onAppActivityRequestPermissionsResult { requestCode, permissions, grantResults ->
        onRequestPermissionsResult(requestCode, permissions, grantResults, UTSAndroid.getUniActivity()!!)
      }
    }

    fun setRequestCallback(callback: (statusMap: Map<Int, Int>?, error: Map<String, String>?) -> Unit) {
      requestCallback = callback
    }

    fun setInitialResults(results: Map<Int, Int>) {
      // Clearing first keeps ids from an earlier request out of the merged result.
      initialResults.clear()
      initialResults.putAll(results)
    }

    fun onRequestPermissionsResult(
      requestCode: Int,
      permissions: Array<String>,
      grantResults: IntArray,
      activity: Activity
    ) {
      if (requestCode == REQUEST_CODE_PERMISSIONS) {
        console.log("=== onRequestPermissionsResult called ===")

        // 从初始结果开始
        val resultMap = mutableMapOf<Int, Int>()
        // Ids missing from the answer keep their initial status; with empty arrays the callback
        // gets the initial map unchanged.
        resultMap.putAll(initialResults)

        // For example, ids 3, 5 and 1 asked with only 1 granted give initialResults {3=0, 5=0,
        // 1=1}; an answer granting fine location sets both 3 and 5, so the callback gets {3=1,
        // 5=1, 1=1}.
        for (i in permissions.indices) {
          val permString = permissions[i]
          val grantResult = grantResults[i]

          // 使用映射函数找到权限ID
          val permId = findPermissionIdByString(permString)
          // Strings with no entry in the reverse table, such as write storage from the fallback,
          // are skipped, so their ids keep the initial status. permId itself is used only for
          // logging.
          if (permId != -1) {
            // 转换状态：0=未授权, 1=已授权
            val mappedStatus = if (grantResult == PackageManager.PERMISSION_GRANTED) 1 else 0
            // Each asked id with this string takes the answer, e.g. 5 as well as 3 for fine location.
            for (id in initialResults.keys) {
              if (Permission().permissionToString(id) == permString) resultMap[id] = mappedStatus
            }
            console.log("Permission $permId ($permString) result: $grantResult -> mappedStatus: $mappedStatus")

            // 分析被拒绝的权限
            if (mappedStatus == 0) {
              // This analysis is only logged and leaves resultMap unchanged.
              val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permString)
              val isGranted = grantResult == PackageManager.PERMISSION_GRANTED
              val isPermanentlyDenied = !isGranted && !shouldShowRationale

              console.log("Permission $permId denied analysis - granted: $isGranted, showRationale: $shouldShowRationale, permanentlyDenied: $isPermanentlyDenied")
            }
          }
        }

        console.log("Final permission results: $resultMap")
        // When no callback is held, as after cleanup, nothing is called, though the result is
        // still logged.
        requestCallback?.invoke(resultMap, null)

        // Clearing after the invoke means each parked callback gets at most one answer, and a
        // later result with the same code finds no callback.
        cleanup()
      }
    }

    /**
     * This is not a one-to-one inverse of permissionToString: read storage gives 9 and fine location
     * 3. The result goes to the asked ids with the string. Unknown strings give -1.
     */
    private fun findPermissionIdByString(permissionString: String): Int {
      return when (permissionString) {
        Manifest.permission.READ_CALENDAR -> 0
        Manifest.permission.CAMERA -> 1
        Manifest.permission.READ_CONTACTS -> 2
        Manifest.permission.ACCESS_FINE_LOCATION -> 3
        Manifest.permission.READ_EXTERNAL_STORAGE -> 9
        Manifest.permission.RECORD_AUDIO -> 7
        Manifest.permission.READ_PHONE_STATE -> 8
        Manifest.permission.WRITE_CALENDAR -> 36
        Manifest.permission.BODY_SENSORS -> 12
        Manifest.permission.READ_SMS -> 13
        Manifest.permission.POST_NOTIFICATIONS -> 17
        Manifest.permission.ACCESS_MEDIA_LOCATION -> 18
        Manifest.permission.ACTIVITY_RECOGNITION -> 19
        Manifest.permission.BLUETOOTH_CONNECT -> 30
        Manifest.permission.BLUETOOTH_SCAN -> 28
        Manifest.permission.BLUETOOTH_ADVERTISE -> 29
        Manifest.permission.NEARBY_WIFI_DEVICES -> 31
        Manifest.permission.READ_MEDIA_VIDEO -> 32
        Manifest.permission.READ_MEDIA_AUDIO -> 33
        Manifest.permission.BODY_SENSORS_BACKGROUND -> 35
        else -> -1
      }
    }

    private fun cleanup() {
      requestCallback = null
      initialResults.clear()
    }
  }

}
