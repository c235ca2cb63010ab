/*
 * Checks the recorder module's script functions against Robolectric's shadow microphone and cache
 * folder. Each test starts a UniActivity, gives or withholds RECORD_AUDIO, and installs a sample
 * source before recording starts. The test either idles the main looper until the chunks arrive or
 * blocks a read with latches. The @After stop runs after every test, including those that never
 * started a recording.
 */
package uts.sdk.modules.mmRecorder

import android.Manifest.permission.RECORD_AUDIO
import com.sollabex.ycxz.Host
import io.dcloud.uts.UniActivity
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import uts.sdk.modules.tswLuyinUts.Hybrid

@RunWith(RobolectricTestRunner::class)
class MmRecorderTest {
    private lateinit var activity: UniActivity

    @Before
    fun startHost() {
        activity = Host.startUniActivity()
    }

    @After
    fun stopRecording() = stopRecordWithPCMByJs()

    private fun allowMicrophone() = shadowOf(activity.application).grantPermissions(RECORD_AUDIO)

    /**
     * Each chunk is kept as the Base64 string the callback received.
     */
    private fun chunksTo(into: MutableList<String>) = Host.callback { into.add(it as String) }

    @Test
    fun myTestAnswersCodeZeroWithTheNativeGreeting() {
        val got = mutableListOf<Any?>()
        myTestByJs(Host.callback { got.add(it) })
        val result = got.single() as TswLuyinUtsResult
        assertEquals(0, result.code)
        // The name is compared with Hybrid.sayHi(), called directly.
        assertEquals(Hybrid.sayHi(), result.data.javaClass.getMethod("getName").invoke(result.data))
    }

    @Test
    fun recordingSendsBase64OfLittleEndianSamplesAndWritesTheSameBytes() {
        allowMicrophone()
        // The values run from -30000 in steps of 97 and wrap around as shorts. That gives 3000
        // little-endian bytes, and a single read would not cover them all.
        val samples = ShortArray(1500) { (it * 97 - 30000).toShort() }
        val expected = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            .apply { asShortBuffer().put(samples) }.array()
        Host.microphone(samples)
        val chunks = mutableListOf<String>()

        startRecordWithPCMByJs(chunksTo(chunks))
        // Waits on decoded bytes rather than on the chunk count.
        Host.idleMainLooperUntil { chunks.sumOf { Base64.getDecoder().decode(it).size } >= expected.size }
        stopRecordWithPCMByJs()

        // The stop test shows one read giving 2048 bytes, so 3000 bytes arrive as 2048 + 952.
        assertEquals(2, chunks.size)
        assertArrayEquals(expected, chunks.map { Base64.getDecoder().decode(it) }.reduce(ByteArray::plus))
        assertArrayEquals(expected, File(getPCMFilePathByJs()).readBytes())
    }

    @Test
    fun stopDuringAReadWaitsForItAndKeepsItsBytesInTheFile() {
        allowMicrophone()
        // reading shows that the recorder thread is inside a read, and answer holds it there.
        val reading = CountDownLatch(1)
        val answer = CountDownLatch(1)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                reading.countDown()
                answer.await()
                return sizeInShorts
            }
        })
        startRecordWithPCMByJs(chunksTo(mutableListOf()))
        reading.await()
        // The read is released 200 ms later from another thread, while stopRecordWithPCMByJs is
        // already waiting. The file then holds exactly that read's 2048 bytes.
        Thread { Thread.sleep(200); answer.countDown() }.start()
        stopRecordWithPCMByJs()
        assertEquals(2048L, File(getPCMFilePathByJs()).length())
    }

    @Test
    fun pcmFileIsInTheAppCacheFolder() {
        assertEquals(File(activity.cacheDir, "temp_recording.pcm").path, getPCMFilePathByJs())
    }

    @Test
    fun nothingIsRecordedWithoutTheMicrophonePermission() {
        // RECORD_AUDIO is not granted here.
        Host.microphone(ShortArray(100) { 1 })
        val chunks = mutableListOf<String>()
        startRecordWithPCMByJs(chunksTo(chunks))
        // Waits only 1 s, since nothing is expected to arrive.
        Host.idleMainLooperUntil(seconds = 1) { chunks.isNotEmpty() }
        assertEquals(listOf<String>(), chunks)
        // Without the permission no file is created.
        assertFalse(File(getPCMFilePathByJs()).exists())
    }

    @Test
    fun aSecondStartWhileRecordingKeepsTheFirstCallback() {
        allowMicrophone()
        Host.microphone(ShortArray(10) { it.toShort() })
        val first = mutableListOf<String>()
        val second = mutableListOf<String>()
        startRecordWithPCMByJs(chunksTo(first))
        // Started while the first recording is still running, this call's callback never receives
        // a chunk.
        startRecordWithPCMByJs(chunksTo(second))
        Host.idleMainLooperUntil { first.isNotEmpty() }
        assertTrue(first.isNotEmpty())
        assertEquals(listOf<String>(), second)
    }
}
