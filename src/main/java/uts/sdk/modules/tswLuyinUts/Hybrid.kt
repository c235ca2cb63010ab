/*
 * Captures microphone audio as 16-bit mono PCM at 16 kHz and streams it as Base64 chunks,
 * optionally also writing the raw bytes to a file. All state lives in this singleton and is shared
 * between the start call, a coroutine read loop on the IO dispatcher, and the stop call. A second
 * start while recording is ignored, and stop does nothing unless a start got as far as starting
 * the recorder. Each chunk is read and written under the object's lock, then handed to the
 * callback on the main thread.
 */
package uts.sdk.modules.tswLuyinUts

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import android.util.Log

import androidx.core.app.ActivityCompat

import io.dcloud.uts.UTSAndroid

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object Hybrid {

    private const val TAG = "TswLuyinUts"
    private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
    private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
    private const val SAMPLE_RATE = 16000
    private const val BUFFER_SIZE_FACTOR = 2

    /**
     * Set on start and cleared on stop; the loop looks it up at each delivery, so a chunk encoded
     * just before stop is dropped.
     */
    private var pcmCallback: ((String) -> Unit)? = null
    private var audioRecord: AudioRecord? = null
    /**
     * Loop condition of the read coroutine; stop clears it so the loop exits at its next check.
     */
    private var isRecording: Boolean = false
    private var recordingJob: Job? = null
    private var fileOutputStream: FileOutputStream? = null
    /**
     * Kept only while recording; stop resets it, so getPCMFilePath returns null once recording has
     * ended.
     */
    private var pcmFilePath: String? = null

    fun sayHi(): String {
        return "Hello, tsw-luyin-uts, I'm from Native!"
    }

    /**
     * filePath 可选：为空时只通过回调返回 Base64 编码的 PCM 数据，
     * 否则同时写入该文件。
     */
    fun startRecordWithPCM(filePath: String? = null, callback: (base64PCM: String) -> Unit) {
        if (isRecording) {
            Log.w(TAG, "录音已在进行中")
            return
        }

        val context = UTSAndroid.getAppContext()
        if (context == null) {
            Log.e(TAG, "无法获取应用上下文")
            return
        }

        // Permission is only checked, never requested; without it start logs and returns with no
        // state changed.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.e(TAG, "录音权限未授权")
            return
        }

        pcmCallback = callback
        pcmFilePath = filePath  // 记录用户指定路径

        // 如果传了 filePath，则初始化文件输出流
        if (!filePath.isNullOrEmpty()) {
            try {
                val file = File(pcmFilePath!!)
                file.parentFile?.mkdirs()  // 确保目录存在
                fileOutputStream = FileOutputStream(file)
                Log.i(TAG, "PCM文件创建成功: $pcmFilePath")
            } catch (e: IOException) {
                Log.e(TAG, "创建PCM文件失败: ${e.message}", e)
                return
            }
        }

        try {
            // Twice the device minimum, giving the recorder's internal buffer room beyond the
            // smallest size it accepts.
            val bufferSize =
                AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT) * BUFFER_SIZE_FACTOR

            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT,
                bufferSize
            )

            // A recorder that failed to initialize cannot record, so it and any opened file stream
            // are released before returning.
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord初始化失败")
                audioRecord?.release()
                audioRecord = null
                fileOutputStream?.close()
                fileOutputStream = null
                return
            }

            audioRecord?.startRecording()
            // Set before the coroutine launches, since the loop exits at once while this is false.
            isRecording = true
            Log.i(TAG, "录音开始，格式：16-bit PCM, 16000Hz, 单声道")

            recordingJob = CoroutineScope(Dispatchers.IO).launch {
                // 1024 samples is 64 ms of audio at 16000 Hz; a full read becomes 2048 bytes and a
                // Base64 string of 2732 characters.
                val buffer = ShortArray(1024)
                while (isRecording && audioRecord != null) {
                    // The read and the file write hold the lock that stopRecordWithPCM takes, so the
                    // recorder is not released and the file not closed while either runs.
                    val encodedChunk = synchronized(this@Hybrid) {
                        val read = audioRecord?.read(buffer, 0, buffer.size) ?: 0
                        if (read > 0) {
                            val byteBuffer = ByteBuffer.allocate(read * 2)
                            // Each short is written low byte first, the usual layout for raw
                            // 16-bit PCM.
                            byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
                            for (i in 0 until read) {
                                byteBuffer.putShort(buffer[i])
                            }
                            val pcmBytes = byteBuffer.array()
                            val base64payload = Base64.encodeToString(pcmBytes, Base64.NO_WRAP)

                            // The file receives exactly the bytes that are encoded; a write
                            // failure is logged and the chunk is still delivered to the callback.
                            fileOutputStream?.let { fos ->
                                try {
                                    fos.write(pcmBytes)
                                    fos.flush()
                                } catch (e: IOException) {
                                    Log.e(TAG, "写入PCM文件失败: ${e.message}", e)
                                }
                            }
                            base64payload
                        } else null
                    }

                    // The callback runs outside the lock, so a slow callback does not hold up
                    // stop; a read of zero or a negative error code produces no callback.
                    if (encodedChunk != null) {
                        withContext(Dispatchers.Main) {
                            pcmCallback?.invoke(encodedChunk)
                        }
                    }
                }
            }

        } catch (e: Exception) {
            // Any exception during setup closes the file stream and clears the path before handing
            // the rest of cleanup to stop.
            Log.e(TAG, "录音启动失败: ${e.message}", e)
            fileOutputStream?.let { fos ->
                try {
                    fos.close()
                } catch (e: IOException) {
                    Log.e(TAG, "关闭文件输出流失败: ${e.message}", e)
                } finally {
                    fileOutputStream = null
                }
            }
            pcmFilePath = null
            stopRecordWithPCM()
        }
    }

    // Waits for a read or file write in progress in the read loop, which holds the same lock.
    @Synchronized
    fun stopRecordWithPCM() {
        // Repeated stops return here without touching anything; clearing the flag first makes the
        // read loop exit.
        if (!isRecording) {
            Log.w(TAG, "录音未在进行中")
            return
        }
        isRecording = false

        try {
            // The lock held by this method means the loop is not mid-read when the recorder is
            // released below.
            recordingJob?.cancel()
            recordingJob = null

            audioRecord?.let {
                // stop is called only on an initialized recorder; release runs either way.
                if (it.state == AudioRecord.STATE_INITIALIZED) {
                    it.stop()
                }
                it.release()
            }
            audioRecord = null
            pcmCallback = null

            fileOutputStream?.let { fos ->
                try {
                    fos.close()
                    Log.i(TAG, "PCM文件已保存: ${pcmFilePath ?: "未知路径"}")
                } catch (e: IOException) {
                    Log.e(TAG, "关闭PCM文件失败: ${e.message}", e)
                } finally {
                    fileOutputStream = null
                }
            }
            pcmFilePath = null

            Log.i(TAG, "录音已停止")
        } catch (e: Exception) {
            Log.e(TAG, "停止录音失败: ${e.message}", e)
        }
    }

    /**
     * Returns the active file path, or null when not recording or when started without a path.
     */
    fun getPCMFilePath(): String? {
        return pcmFilePath
    }
}
