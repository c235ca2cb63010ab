/*
 * Checks the permission module's script functions against Robolectric's permission shadows. Each
 * test starts a fresh UniActivity, so UTSAndroid has an activity whose requests the shadow
 * records. The test then changes what the system says: grants, rationale flags, or answers
 * delivered through onRequestPermissionsResult. Request callbacks pile up in successes and
 * failures over a whole test, because the module may answer a request more than once. Single
 * queries go through answers, which keeps only what comes back during the call itself.
 */
package uts.sdk.modules.mmPermission

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import com.sollabex.ycxz.Host
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UniActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MmPermissionTest {
    private lateinit var activity: UniActivity
    /**
     * A new test instance per test method keeps these lists from carrying over between tests.
     */
    private val successes = mutableListOf<Any?>()
    private val failures = mutableListOf<Any?>()

    @Before
    fun startHost() {
        activity = Host.startUniActivity()
    }

    /**
     * Returns as soon as call returns, so only answers given synchronously are counted.
     */
    private fun answers(call: (UTSCallback) -> Unit): List<Any?> {
        val got = mutableListOf<Any?>()
        call(Host.callback { got.add(it) })
        return got
    }

    private fun request(vararg names: String) = requestPermissionsByJs(PermissionAndroidObjectJSONObject().apply {
        this.names = UTSArray<String>().apply { push(*names) }
        success = Host.callback { successes.add(it) }
        fail = Host.callback { failures.add(it) }
    })

    private fun grant(permission: String) = shadowOf(activity.application).grantPermissions(permission)

    private fun showRationale(permission: String) =
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, true)

    /**
     * The last request the activity passed to the system, or null if the module never asked.
     */
    private fun asked() = shadowOf(activity).lastRequestedPermission

    @Test
    fun checkPermissionAnswersDeniedThenGranted() {
        // Robolectric grants nothing at first, so Camera starts out denied.
        assertEquals(listOf("denied"), answers { checkPermissionByJs("Camera", it) })
        grant(CAMERA)
        assertEquals(listOf("granted"), answers { checkPermissionByJs("Camera", it) })
        // The script name Notification checks POST_NOTIFICATIONS.
        grant(POST_NOTIFICATIONS)
        assertEquals(listOf("granted"), answers { checkPermissionByJs("Notification", it) })
    }

    @Test
    fun shouldShowRequestPermissionRationaleFollowsTheSystem() {
        assertEquals(listOf(false), answers { shouldShowRequestPermissionRationaleByJs("Camera", it) })
        showRationale(CAMERA)
        assertEquals(listOf(true), answers { shouldShowRequestPermissionRationaleByJs("Camera", it) })
    }

    @Test
    fun permanentlyDeniedOnlyWhenNotGrantedAndNoRationale() {
        // With neither a grant nor a rationale, Camera counts as permanently denied.
        assertEquals(listOf(true), answers { isPermissionPermanentlyDeniedByJs("Camera", it) })
        showRationale(CAMERA)
        assertEquals(listOf(false), answers { isPermissionPermanentlyDeniedByJs("Camera", it) })
        grant(RECORD_AUDIO)
        assertEquals(listOf(false), answers { isPermissionPermanentlyDeniedByJs("Microphone", it) })
    }

    @Test
    fun requestPermissionsAnswersAtOnceAndAgainWithTheUsersAnswer() {
        request("Camera", "Microphone", "LocationWhenInUse")
        // The first success comes at once, before any user answer, with each script name mapped to
        // its current status in request order.
        assertEquals(listOf(mapOf("Camera" to "denied", "Microphone" to "denied", "LocationWhenInUse" to "denied")), successes)
        assertEquals(1001, asked().requestCode)
        // The script names map in order: Camera to CAMERA, Microphone to RECORD_AUDIO,
        // LocationWhenInUse to ACCESS_FINE_LOCATION.
        assertEquals(listOf(CAMERA, RECORD_AUDIO, ACCESS_FINE_LOCATION), asked().requestedPermissions.toList())

        grant(RECORD_AUDIO)
        grant(ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(1001, asked().requestedPermissions,
            intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertEquals(mapOf("Camera" to "denied", "Microphone" to "granted", "LocationWhenInUse" to "granted"), successes.last())
        // Exactly two successes: the immediate one and the one that follows the user's answer.
        assertEquals(2, successes.size)
    }

    @Test
    fun statusAfterRequestIsPermanentlyDeniedDeniedOrGranted() {
        assertEquals(listOf("permanentlyDenied"), answers { checkPermissionStatusAfterRequestByJs("Camera", it) })
        showRationale(CAMERA)
        assertEquals(listOf("denied"), answers { checkPermissionStatusAfterRequestByJs("Camera", it) })
        grant(CAMERA)
        // A grant outweighs the rationale flag set just before.
        assertEquals(listOf("granted"), answers { checkPermissionStatusAfterRequestByJs("Camera", it) })
    }

    @Test
    fun everyKnownNameRoundTripsAndUnlistedNamesGiveMinusOne() {
        // Every id from 0 to 39 maps to a name that maps back to the same id.
        for (id in 0..39) assertEquals(id, permissionIdByName(permissionNameById(id)))
        assertEquals(-1, permissionIdByName("Bogus"))
    }

    @Test
    fun statusNamesForEachCodeAndForOthers() {
        assertEquals(listOf("denied", "granted", "restricted", "limited", "permanentlyDenied", "provisional"),
            (0..5).map(::permissionStatusName))
        // Any code outside 0 to 5 gets this fallback name.
        assertEquals("unkonwn", permissionStatusName(-1))
    }

    @Test
    fun unknownNamesAreAnsweredWithoutAskingTheSystem() {
        assertEquals(listOf("unkown permission"), answers { checkPermissionByJs("Bogus", it) })
        assertEquals(listOf(false), answers { shouldShowRequestPermissionRationaleByJs("Bogus", it) })
        assertEquals(listOf(false), answers { isPermissionPermanentlyDeniedByJs("Bogus", it) })
        assertEquals(listOf("unkown permission"), answers { checkPermissionStatusAfterRequestByJs("Bogus", it) })
        request("Bogus")
        // An empty request fails in the same way as one whose only name is unknown.
        request()
        val error = mapOf("code" to "-1", "msg" to "unkown permission")
        assertEquals(listOf(error, error), failures)
        assertEquals(listOf<Any?>(), successes)
        // Neither failing request reaches the system.
        assertNull(asked())
    }

    @Test
    fun requestSkipsUnknownNamesAndAsksOnlyForWhatIsNotGranted() {
        grant(RECORD_AUDIO)
        request("Camera", "Bogus", "Microphone")
        // Bogus is dropped, and Microphone is already granted, so only CAMERA is asked for. The
        // success still reports Microphone as granted.
        assertEquals(listOf(CAMERA), asked().requestedPermissions.toList())
        assertEquals(listOf(mapOf("Camera" to "denied", "Microphone" to "granted")), successes)

        request("Microphone")
        assertEquals(mapOf("Microphone" to "granted"), successes.last())
        // Nothing new was asked: the last request is still the earlier CAMERA one.
        assertEquals(listOf(CAMERA), asked().requestedPermissions.toList())
    }

    @Test
    fun theUsersAnswerIsTakenOnceAndOnlyUnderItsRequestCode() {
        request("Reminders", "Camera")
        // Reminders is asked for as WRITE_EXTERNAL_STORAGE.
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE, CAMERA), asked().requestedPermissions.toList())
        val allGranted = intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED)
        activity.onRequestPermissionsResult(1002, asked().requestedPermissions, allGranted)
        // The 1002 answer is ignored: only the immediate success exists.
        assertEquals(1, successes.size)

        activity.onRequestPermissionsResult(1001, asked().requestedPermissions, allGranted)
        // The repeated 1001 answer adds nothing, so successes ends with two entries.
        activity.onRequestPermissionsResult(1001, asked().requestedPermissions, allGranted)
        // Write storage, the fallback for Reminders, keeps its status from before the request.
        assertEquals(listOf(mapOf("Reminders" to "denied", "Camera" to "denied"), mapOf("Reminders" to "denied", "Camera" to "granted")),
            successes)
    }
}
