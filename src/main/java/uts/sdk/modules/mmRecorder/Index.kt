/*
 * Exposes recording functions to the script side. Each ByJs wrapper turns a UTSCallback into a
 * typed Kotlin function and forwards to the plain function, which calls Hybrid. Recording always
 * targets one fixed cache file and streams Base64 PCM chunks to the callback until stopped.
 */
package uts.sdk.modules.mmRecorder

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

import uts.sdk.modules.tswLuyinUts.Hybrid

fun myTest(callback: (TswLuyinUtsResult) -> Unit) {
	callback(
		TswLuyinUtsResult(0, object : UTSJSONObject() {
			var name = Hybrid.sayHi()
		})
	)
	
}

fun startRecordWithPCM(onPCM: (String) -> Unit) {
	val filePath = getPCMFilePath()
	Hybrid.startRecordWithPCM(filePath) { base64 ->
		onPCM(base64)
	}
}


fun stopRecordWithPCM() {
	Hybrid.stopRecordWithPCM()
}


fun getPCMFilePath(): String {
	val appDir = UTSAndroid.getAppCachePath()
	// No separator is inserted between the cache path and the name, and the fixed name means each
	// new recording truncates and replaces the previous file.
	return "${appDir}temp_recording.pcm"
}


fun myTestByJs(callback: UTSCallback) {
	// 首次调用时缓存包装后的回调，之后复用
	if (callback.fnJS == null) {
		callback.fnJS = { result: TswLuyinUtsResult ->
			callback.invoke(result)
		}
	}
	@Suppress("UNCHECKED_CAST")
	myTest(callback.fnJS as (result: TswLuyinUtsResult) -> Unit)
}

fun startRecordWithPCMByJs(onPCM: UTSCallback) {
	if (onPCM.fnJS == null) {
		onPCM.fnJS = { base64: String ->
			onPCM.invoke(base64)
		}
	}
	@Suppress("UNCHECKED_CAST")
	startRecordWithPCM(onPCM.fnJS as (base64: String) -> Unit)
}

fun stopRecordWithPCMByJs() {
	stopRecordWithPCM()
}

fun getPCMFilePathByJs(): String {
	return getPCMFilePath()
}
