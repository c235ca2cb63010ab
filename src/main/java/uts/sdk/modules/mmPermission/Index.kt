/*
 * Translates permission names given as strings into the integer ids that Permission works with,
 * and turns the integer status codes it reports back into status strings. Each core call first
 * resolves the name with permissionIdByName and stops early when that returns -1. Otherwise it
 * creates a new Permission, passes it the app context and the uni activity (both asserted
 * non-null), and relays the outcome through a callback. The ByJs functions only adapt those typed
 * callbacks to a UTSCallback or a JSON-style object, so they see the same values.
 */
package uts.sdk.modules.mmPermission

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback

/**
 * Both aliases are plain String, so any string type-checks as a name or status; only the tables
 * below give the values meaning.
 */
typealias PermissionName = String
typealias PermissionStatus = String

/**
 * Codes outside 0 to 5 fall to the else branch, so a code such as 7 yields the fallback string
 * instead of throwing.
 */
fun permissionStatusName(status: Int): PermissionStatus {
    return when (status) {
        0 -> "denied"
        1 -> "granted"
        2 -> "restricted"
        3 -> "limited"
        4 -> "permanentlyDenied"
        5 -> "provisional"
        else -> "unkonwn"
    }
}

/**
 * Used to turn result keys back into names; any id without a branch, such as -1 or 20, yields
 * "Unknown".
 */
fun permissionNameById(id: Int): PermissionName {
    return when (id) {
        0 -> "Calendar"
        1 -> "Camera"
        2 -> "Contacts"
        3 -> "Location"
        4 -> "LocationAlways"
        5 -> "LocationWhenInUse"
        6 -> "MediaLibrary"
        7 -> "Microphone"
        8 -> "Phone"
        9 -> "Photos"
        10 -> "PhotosAddOnly"
        11 -> "Reminders"
        12 -> "Sensors"
        13 -> "Sms"
        14 -> "Speech"
        15 -> "Storage"
        16 -> "IgnoreBatteryOptimizations"
        17 -> "Notification"
        18 -> "AccessMediaLocation"
        19 -> "ActivityRecognition"
        21 -> "Bluetooth"
        22 -> "ManageExternalStorage"
        23 -> "SystemAlertWindow"
        24 -> "RequestInstallPackages"
        25 -> "AppTrackingTransparency"
        26 -> "RriticalAlerts"
        27 -> "AccessNotificationPolicy"
        28 -> "BluetoothScan"
        29 -> "BluetoothAdvertise"
        30 -> "BluetoothConnect"
        31 -> "NearbyWifiDevices"
        32 -> "Videos"
        33 -> "Audio"
        34 -> "ScheduleExactAlarm"
        35 -> "SensorsAlways"
        36 -> "CalendarWriteOnly"
        37 -> "CalendarFullAccess"
        38 -> "Assistant"
        39 -> "BackgroundRefresh"
        else -> "Unknown"
    }
}

/**
 * Matching is exact and case-sensitive, so "camera" gives -1 while "Camera" gives 1; -1 is the
 * only value callers treat as rejection.
 */
fun permissionIdByName(name: PermissionName): Int {
    return when (name) {
        "Calendar" -> 0
        "CalendarWriteOnly" -> 36
        "CalendarFullAccess" -> 37
        "Camera" -> 1
        "Location" -> 3
        "LocationWhenInUse" -> 5
        "LocationAlways" -> 4
        "Microphone" -> 7
        "Photos" -> 9
        "PhotosAddOnly" -> 10
        "Videos" -> 32
        "Audio" -> 33
        "AccessMediaLocation" -> 18
        "IgnoreBatteryOptimizations" -> 16
        "ScheduleExactAlarm" -> 34
        "MediaLibrary" -> 6
        "Speech" -> 14
        "Notification" -> 17
        "Contacts" -> 2
        "Bluetooth" -> 21
        "ManageExternalStorage" -> 22
        "SystemAlertWindow" -> 23
        "RequestInstallPackages" -> 24
        "AppTrackingTransparency" -> 25
        "RriticalAlerts" -> 26
        "AccessNotificationPolicy" -> 27
        "BluetoothScan" -> 28
        "BluetoothAdvertise" -> 29
        "BluetoothConnect" -> 30
        "NearbyWifiDevices" -> 31
        "Sensors" -> 12
        "SensorsAlways" -> 35
        "Sms" -> 13
        "Storage" -> 15
        "ActivityRecognition" -> 19
        "Assistant" -> 38
        "BackgroundRefresh" -> 39
        "Phone" -> 8
        "Reminders" -> 11
        "Unknown" -> 20
        else -> -1
    }
}

fun checkPermission(permission: PermissionName, complete: (PermissionStatus) -> Unit) {
    val id = permissionIdByName(permission)
    if (id == -1) {
        // The unknown-name message goes through the same callback as a real status, so a caller
        // can tell them apart only by comparing strings.
        complete("unkown permission")
        return
    }
    // A new helper is made on every call, so nothing is shared between calls here; the !!
    // assertions throw if the context or activity is null.
    val permissionHelper = Permission()
    permissionHelper.checkPermissionStatus(id, UTSAndroid.getAppContext()!!, UTSAndroid.getUniActivity()!!) {
        complete(permissionStatusName(it))
    }
}

fun shouldShowRequestPermissionRationale(permission: PermissionName, complete: (Boolean) -> Unit) {
    val id = permissionIdByName(permission)
    if (id == -1) {
        // An unknown name is answered with false, which a caller cannot tell apart from a real
        // false.
        complete(false)
        return
    }
    val permissionHelper = Permission()
    permissionHelper.shouldShowRequestPermissionRationale(id, UTSAndroid.getAppContext()!!, UTSAndroid.getUniActivity()!!) {
        complete(it)
    }
}

fun isPermissionPermanentlyDenied(permission: PermissionName, complete: (Boolean) -> Unit) {
    val id = permissionIdByName(permission)
    if (id == -1) {
        complete(false)
        return
    }
    val permissionHelper = Permission()
    permissionHelper.isPermissionPermanentlyDenied(id, UTSAndroid.getAppContext()!!, UTSAndroid.getUniActivity()!!) {
        complete(it)
    }
}

fun requestPermissions(permission : PermissionAndroidObject) {
 
    // Ids are collected in the order the names arrive, and a repeated name adds its id again.
    var _permissions = UTSArray<Int>()
    for (name in permission.names) {
        val id = permissionIdByName(name)
        if (id == -1) {
            // An unrecognised name is skipped, so the known ones are still asked for.
            continue
        } else {
            _permissions.push(id)
        }
    }
    // The list is empty when no name was recognised. That case goes to fail with code "-1".
    if (_permissions.length == 0) {
        val error = Map<String,String>()
        error["code"] = "-1"
        error["msg"] = "unkown permission"
        permission.fail(error)
    } else{
        val permissionHelper = Permission()
        // The callback delivers either an error map or a result map keyed by permission id; only
        // one of the two paths is taken.
        permissionHelper.requestPermissions(_permissions,UTSAndroid.getAppContext()!!, UTSAndroid.getUniActivity()!!) { result,error->
            if (error != null) {
                val _error = Map<String,String>()
                // Entries are copied into a new map so fail receives a Map of strings.
                error.forEach {(key,value)->
                    _error[key] = value
                }
                permission.fail(_error)
            } else {
                val _result = Map<String,String>()
                // For example, an entry 1 to 1 becomes "Camera" to "granted"; if result is null,
                // success still fires with an empty map.
                result?.forEach {(key,value)->
                    _result[permissionNameById(key)] = permissionStatusName(value)
                }
                permission.success(_result)
            }
        }
    }

}

fun checkPermissionStatusAfterRequest(permissionName: PermissionName, complete: (PermissionStatus) -> Unit) {
	val permissionId = permissionIdByName(permissionName)
	if(permissionId == -1){
		complete("unkown permission")
		return
	}
	val permissionHelper = Permission()
	// The same helper serves both queries, and the rationale query runs only after the status
	// comes back as "denied".
	permissionHelper.checkPermissionStatus(permissionId,UTSAndroid.getAppContext()!!, UTSAndroid.getUniActivity()!!) { status ->
		val statusName = permissionStatusName(status)
		if(statusName == "denied"){
			// a denial without a rationale to show is reported as permanent
			permissionHelper.shouldShowRequestPermissionRationale(permissionId, UTSAndroid.getAppContext()!!, UTSAndroid.getUniActivity()!!) { shouldShow ->
				if(shouldShow){
					complete("denied")
				} else{
					complete("permanentlyDenied")
				}
			}
		}else{
			
			// Every status other than "denied" is passed on as its name, including the fallback
			// for an unlisted code.
			complete(statusName)}
	}
}

fun checkPermissionByJs(permission: PermissionName, complete: UTSCallback) {
    // The status string, including the unknown-name message, is handed to the UTSCallback
    // unchanged.
    checkPermission(permission, fun(status: PermissionStatus){
        complete.invoke(status)
    })
}

fun shouldShowRequestPermissionRationaleByJs(permission: PermissionName, complete: UTSCallback) {
    shouldShowRequestPermissionRationale(permission, fun(result: Boolean){
        complete.invoke(result)
    })
}

fun isPermissionPermanentlyDeniedByJs(permission: PermissionName, complete: UTSCallback) {
    isPermissionPermanentlyDenied(permission, fun(result: Boolean){
        complete.invoke(result)
    })
}

fun requestPermissionsByJs(permission : PermissionAndroidObjectJSONObject){
	// Rebuilds a PermissionAndroidObject so the typed path runs; its success and fail forward
	// whatever map they receive to the JSON-style callbacks.
	requestPermissions(
			PermissionAndroidObject(
				names = permission.names,
				success = fun(res : Any){
					permission.success(res)
				},
				fail = fun(error : Any){
					permission.fail(error)
				}
			)
		)
}

fun checkPermissionStatusAfterRequestByJs(permissionName: PermissionName, complete: UTSCallback) {
    // The final status, which may be "permanentlyDenied" after a denial, reaches the UTSCallback
    // as a plain string.
    checkPermissionStatusAfterRequest(permissionName, fun(status: PermissionStatus){
        complete.invoke(status)
    })
}
