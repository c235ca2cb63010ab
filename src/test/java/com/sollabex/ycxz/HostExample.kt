/*
 * Runs every module function in the order a script page would, under Robolectric, and prints each
 * answer. Host.startUniActivity must come first, since it hands UTSAndroid the context and
 * activity that the modules read. The permission part then queries each -Dnames entry, makes one
 * request, plays the system's dialog back into that same activity, and queries again. After that
 * comes the recorder, fed from the -Dpcm file through the shadow microphone, and last the two
 * WeChat entry activities opened by name.
 */
package com.sollabex.ycxz

import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import io.dcloud.uts.UTSArray
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.mmPermission.PermissionAndroidObjectJSONObject
import uts.sdk.modules.mmPermission.checkPermissionByJs
import uts.sdk.modules.mmPermission.checkPermissionStatusAfterRequestByJs
import uts.sdk.modules.mmPermission.isPermissionPermanentlyDeniedByJs
import uts.sdk.modules.mmPermission.requestPermissionsByJs
import uts.sdk.modules.mmPermission.shouldShowRequestPermissionRationaleByJs
import uts.sdk.modules.mmRecorder.TswLuyinUtsResult
import uts.sdk.modules.mmRecorder.getPCMFilePathByJs
import uts.sdk.modules.mmRecorder.myTestByJs
import uts.sdk.modules.mmRecorder.startRecordWithPCMByJs
import uts.sdk.modules.mmRecorder.stopRecordWithPCMByJs

/**
 * The start, not a test: under Robolectric as the Android host, it does the hybrid-app runtime's,
 * the system's and WeChat's part, calls each module function as a script page would, and prints
 * what each answered. Input: -Dnames=Camera,Microphone (permission names), -Dallow=RECORD_AUDIO
 * (the Android permissions that the user allows), -Dpcm=FILE (16-bit little-endian mono at 16 kHz).
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * Host.callback passes args.single(), so a callback invoked with no argument or with several
     * throws instead of printing.
     */
    private fun page(call: String) = Host.callback { println("$call -> $it") }

    /**
     * A missing or empty property splits to [""], which the filter drops, so no names run;
     * "Camera,,Microphone" gives two names.
     */
    private fun list(property: String) = System.getProperty(property, "").split(",").filter { it.isNotEmpty() }

    @Test
    fun run() {
        val activity = Host.startUniActivity()

        val names = list("names")
        for (name in names) {
            checkPermissionByJs(name, page("checkPermission($name)"))
            shouldShowRequestPermissionRationaleByJs(name, page("shouldShowRequestPermissionRationale($name)"))
            isPermissionPermanentlyDeniedByJs(name, page("isPermissionPermanentlyDenied($name)"))
        }
        requestPermissionsByJs(PermissionAndroidObjectJSONObject().apply {
            this.names = UTSArray<String>().apply { push(*names.toTypedArray()) }
            success = page("requestPermissions($names) success")
            fail = page("requestPermissions($names) fail")
        })

        // The system's dialog: the user allows those in -Dallow and denies the rest, which the
        // system then shows a rationale for, as after a first denial.
        val allowed = list("allow").map { "android.permission.$it" }
        // Null when nothing reached the system, for example when every name was unknown or already
        // granted; then no dialog is played and no second answer comes.
        shadowOf(activity).lastRequestedPermission?.let { asked ->
            val answers = asked.requestedPermissions.map { permission ->
                if (permission in allowed) {
                    // Granted in the shadow too, so anything that reads the status after the
                    // answer sees what the user chose.
                    shadowOf(activity.application).grantPermissions(permission)
                    PERMISSION_GRANTED
                } else {
                    // With a rationale set, MmPermissionTest expects
                    // checkPermissionStatusAfterRequest to answer "denied" rather than
                    // "permanentlyDenied".
                    shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, true)
                    PERMISSION_DENIED
                }
            }
            println("system: request ${asked.requestCode} for ${asked.requestedPermissions.toList()} answered $answers")
            // UniActivity passes this answer on to every hook registered with UTSAndroid.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers.toIntArray())
        }
        for (name in names) checkPermissionStatusAfterRequestByJs(name, page("checkPermissionStatusAfterRequest($name)"))

        myTestByJs(Host.callback {
            val result = it as TswLuyinUtsResult
            // Read through reflection with access checks off, so it works whatever the declared
            // type of data is.
            val name = result.data.javaClass.getMethod("getName").apply { isAccessible = true }.invoke(result.data)
            println("myTest -> code ${result.code}, data.name $name")
        })

        // -Dpcm must be set. An odd trailing byte is dropped, since 3201 bytes give 1600 samples.
        val input = File(System.getProperty("pcm")).readBytes()
        val samples = ShortArray(input.size / 2)
        ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
        // The source must be in place before recording starts, so that the recorder's first read
        // already gets these samples.
        Host.microphone(samples)
        val heard = ByteArrayOutputStream()
        var chunks = 0
        startRecordWithPCMByJs(Host.callback {
            chunks++
            heard.write(Base64.getDecoder().decode(it as String))
        })
        // Ends once all input bytes have come back, or after 10 s. Once the samples run out, each
        // read sleeps 1 ms and returns 0.
        Host.idleMainLooperUntil { heard.size() >= samples.size * 2 }
        stopRecordWithPCMByJs()
        println("startRecordWithPCM -> onPCM had $chunks chunks, ${heard.size()} bytes of ${input.size}")
        val path = getPCMFilePathByJs()
        // False when no file exists at the path as well as when its bytes differ.
        val same = File(path).takeIf { it.exists() }?.readBytes()?.contentEquals(input) ?: false
        println("getPCMFilePath -> $path; the file holds the input's bytes: $same")

        for (name in listOf("WXEntryActivity", "WXPayEntryActivity")) {
            // openAsWeChat throws if the name is not in the manifest or is not exported.
            val opened = Host.openAsWeChat("${BuildConfig.APPLICATION_ID}.wxapi.$name")
            println("WeChat opens ${opened.javaClass.name}: closed ${opened.isFinishing}, result ${shadowOf(opened).resultCode}")
        }
    }
}
