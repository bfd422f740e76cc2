/*
 * Turns a list of raw 16-bit PCM piece files into one MP3 preview in a cache subfolder and returns
 * its absolute path. Under the FastLameUtil class lock, encodingLocked sets up the native encoder,
 * empties the folder, streams each piece through three reused buffers chunk by chunk, then
 * flushes, closes the file and closes the encoder. The buffers are per-instance state, and the
 * class lock also keeps two calls from using them at once.
 */
package com.privenix.teacher.eval.page.eval.component.encode

import android.media.AudioFormat
import android.media.AudioRecord

import com.privenix.teacher.eval.page.eval.component.record.ParserFunctions

import hx.infrastructure.android.app.AppInfoProvider

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FastMp3Encoder(private val appInfoProvider: AppInfoProvider) {
    companion object {
        val BUFFER_SIZE = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    }

    /**
     * One read fills at most BUFFER_SIZE * 2 bytes, which is BUFFER_SIZE two-byte samples and
     * exactly shortBuffer's length, so read / 2 never overruns it.
     */
    private val byteBuffer: ByteArray by lazy {
        ByteArray(BUFFER_SIZE * 2)
    }

    // 原始PCM数据转换后的16位样本
    private val shortBuffer: ShortArray by lazy {
        ShortArray(BUFFER_SIZE)
    }

    // 用于转码
    private val mp3ByteBuffer: ByteArray by lazy {
        // Leaves room for 2.5 bytes per sample of a full chunk plus 7200; e.g. if BUFFER_SIZE were
        // 3584, this gives 7200 + 8960 = 16160 bytes.
        ByteArray((7200 + BUFFER_SIZE * 2 * 1.25).toInt())
    }

    /**
     * The native encoder is one per process, shared with Mp3Encoder, so it is set up, used and
     * closed while holding the FastLameUtil lock.
     */
    fun encoding(recordPiecePaths: List<String>): String =
        synchronized(FastLameUtil::class.java) { encodingLocked(recordPiecePaths) }

    private fun encodingLocked(recordPiecePaths: List<String>): String {
        FastLameUtil.fast_init(
                44100,
                1,
                44100,
                96,
                5,
                2.0f)

        val formatter = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())

        val tempDir = File(appInfoProvider.cacheStoragePath() + "/mp3")

        // 清空临时目录
        if(tempDir.exists()){
            // Deletes every earlier preview, so a path returned by a previous call no longer
            // exists after this runs.
            tempDir.list().forEach {
                File(tempDir, it).deleteRecursively()
            }
        }else{
            if (!tempDir.mkdirs()) throw IllegalStateException("临时目录创建失败")
        }

        val mp3Path = File(tempDir, "preview_" + formatter.format(Date()) + ".mp3")
        // 合成mp3
        val mp3FileOutputStream = BufferedOutputStream(FileOutputStream(mp3Path))
        for (recordPiecePath in recordPiecePaths) {
            val srcPcmInputStream = BufferedInputStream(FileInputStream(recordPiecePath))
            var read = srcPcmInputStream.read(byteBuffer)
            while (read > 0) {
                ParserFunctions.bytesToShorts(byteBuffer, shortBuffer, read)
                val encodedSize = FastLameUtil.fast_encode(shortBuffer, shortBuffer, read / 2, mp3ByteBuffer)
                if (encodedSize > 0) {
                    mp3FileOutputStream.write(mp3ByteBuffer, 0, encodedSize)
                }
                read = srcPcmInputStream.read(byteBuffer)
            }

            srcPcmInputStream.close()
        }

        // Drains the output the encoder still holds after the last chunk. It must run after all
        // fast_encode calls and before the file is closed.
        FastLameUtil.fast_flush(mp3ByteBuffer).let {
            if (it > 0) {
                mp3FileOutputStream.write(mp3ByteBuffer, 0, it)
            }
        }

        mp3FileOutputStream.flush()
        mp3FileOutputStream.close()

        FastLameUtil.fast_close()

        return mp3Path.absolutePath
    }
}
