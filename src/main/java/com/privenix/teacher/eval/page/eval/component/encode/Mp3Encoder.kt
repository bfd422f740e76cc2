/*
 * Encodes a list of raw 16-bit PCM piece files into one MP3 in the app storage path and returns
 * that path as built. encoding takes the FastLameUtil class lock, and encodingLocked does the
 * work: it sets up the encoder, opens the output, streams each existing piece through three reused
 * buffers chunk by chunk, flushes, and closes the file. Missing files are skipped, so an empty or
 * all-missing list still yields a file holding only the flush output.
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

/**
 * Unlike FastMp3Encoder, this keeps previous files and never closes the encoder. The native encoder
 * in FastLameUtil is one per process and FastMp3Encoder closes it after each preview, so it is set
 * up again for every file, while holding the FastLameUtil lock.
 */
class Mp3Encoder(private val appInfoProvider: AppInfoProvider) {
    companion object {
        val BUFFER_SIZE = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    }

    /**
     * Holds up to BUFFER_SIZE two-byte samples per read, matching shortBuffer, so read / 2 never
     * exceeds its length.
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
        ByteArray((7200 + BUFFER_SIZE * 2 * 1.25).toInt())
    }

    fun encoding(recordPiecePaths: List<String>): String =
        synchronized(FastLameUtil::class.java) { encodingLocked(recordPiecePaths) }

    private fun encodingLocked(recordPiecePaths: List<String>): String {
        FastLameUtil.fast_init(
            44100,
            1,
            44100,
            96,
            2,
            2.0f)

        val formatter = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())

        // Names have one-second resolution, so two calls within the same second write the same
        // path and the later one replaces the earlier.
        val mp3Path = appInfoProvider.storagePath() + "/" + formatter.format(Date()) + ".mp3"

        // 合成mp3
        val mp3FileOutputStream = BufferedOutputStream(FileOutputStream(mp3Path))
        for (recordPiecePath in recordPiecePaths) {
            if (!File(recordPiecePath).exists()) {
                continue
            }

            val srcPcmInputStream = BufferedInputStream(FileInputStream(recordPiecePath))
            var read = srcPcmInputStream.read(byteBuffer)
            while (read > 0) {
                ParserFunctions.bytesToShorts(byteBuffer, shortBuffer, read)
                // read / 2 turns the byte count into a sample count; e.g. 7168 bytes give 3584
                // samples.
                val encodedSize = FastLameUtil.fast_encode(shortBuffer, shortBuffer, read / 2, mp3ByteBuffer)
                if (encodedSize > 0) {
                    mp3FileOutputStream.write(mp3ByteBuffer, 0, encodedSize)
                }
                read = srcPcmInputStream.read(byteBuffer)
            }

            srcPcmInputStream.close()
        }

        // Must follow the last fast_encode call, since it returns the output the encoder still
        // holds.
        FastLameUtil.fast_flush(mp3ByteBuffer).let {
            if (it > 0) {
                mp3FileOutputStream.write(mp3ByteBuffer, 0, it)
            }
        }

        mp3FileOutputStream.flush()
        mp3FileOutputStream.close()

        return mp3Path
    }
}
