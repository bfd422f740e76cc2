/*
 * Captures 44.1 kHz mono 16-bit PCM from the microphone as a series of piece files, one for each
 * record()/idle() cycle. It reports progress to a main-thread Handler callback through message
 * codes 1 to 5. record() starts capture and hands a read loop to a single-thread executor. idle()
 * clears isRecording, so the loop closes its file and appends the path and the piece's begin/end
 * times. Finished pieces add up into length, which removeLastRecord() can undo. release() has to
 * come last, because it shuts the executor down and no later task can be queued.
 */
package com.privenix.teacher.eval.page.eval.component.record

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.os.Looper
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import kotlin.math.log10
import timber.log.Timber

class AudioRecorder (
    private val storeDir: String,
    sigCallback: Handler.Callback,
    isNoiseReductionEnabled: Boolean)
{


    /**
     * Counts the reads since the last 30-second check whose power reached 50 dB; together with
     * sampleCount it forms the loudness rate.
     */
    @Volatile
    private var validSampleCount: Int = 0
    @Volatile
    private var prevTimestamp: Long = 0
    /**
     * Milliseconds of recording gathered toward the next loudness check; it carries over between
     * pieces, but prevTimestamp is reset at each piece start, so idle gaps are not counted.
     */
    @Volatile
    private var sampleCostTime: Long = 0
    @Volatile
    private var sampleCount: Int = 0


    private val handler: Handler = Handler(Looper.getMainLooper(), sigCallback)


    /**
     * Wall-clock start of the piece in progress, set on the executor when its loop begins.
     */
    @Volatile
    var currentBegin: Long = 0
        private set

    /**
     * Total milliseconds of finished pieces; it grows when a piece ends and shrinks in
     * removeLastRecord.
     */
    @Volatile
    var length: Long = 0
        private set

    @Volatile
    private var isRecording: Boolean = false



    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val recordFiles: MutableList<String> = Collections.synchronizedList(arrayListOf())
    /**
     * Holds one (begin, end) wall-clock pair per finished piece, kept in step with recordFiles by
     * index.
     */
    val beginEndPairs: MutableList<Pair<Long, Long>> = Collections.synchronizedList(arrayListOf())

    /**
     * The internal buffer is twice the device minimum, while each read takes half the minimum in
     * samples; VOICE_COMMUNICATION is the source when noise reduction is requested.
     */
    private val audioRecord: AudioRecord =
        AudioRecord(if (isNoiseReductionEnabled) MediaRecorder.AudioSource.VOICE_COMMUNICATION else MediaRecorder.AudioSource.MIC, 44100,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, MIN_BUFFER_SIZE * 2)


    /** Down to the millisecond, so a piece resumed within the same second gets its own file. */
    private val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault())
    /**
     * Null when the platform offers no noise suppressor; otherwise it is bound to this recorder's
     * audio session and released in release().
     */
    private val noiseSuppressor = (if (NoiseSuppressor.isAvailable()) NoiseSuppressor.create(audioRecord.audioSessionId) else null)?.apply { setEnabled(true) }
    fun record() {
        if (isRecording) return
        audioRecord.startRecording()
        // If the device did not actually start capturing, the recorder stays idle and reports code
        // 3 instead of launching the read loop.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.stop()
            handler.sendEmptyMessage(3) // AUDIO_ERROR
            return
        }
        isRecording = true

        realRecord()
    }


    fun idle() {
        if (!isRecording) return

        // Clearing the flag ends the read loop on the executor, which then closes the piece and
        // sends SIG_IDLE.
        isRecording = false
        audioRecord.stop()
    }

    fun release() {
        // Runs on the single executor thread, so it waits until any running read loop has
        // finished; failures go to the handler as code 3.
        executor.execute {
            try {
                noiseSuppressor?.release()
                audioRecord.stop()
                audioRecord.release()
            } catch (e: Throwable) {
                handler.sendMessage(handler.obtainMessage(3, e)) // AUDIO_ERROR
            }
        }
        executor.shutdown()
    }

    /**
     * Locks recordFiles, which a finishing piece appends to, for the whole join.
     */
    fun getRecordPaths(): String = synchronized(recordFiles) {
        recordFiles.joinToString(";")
    }



    fun removeLastRecord(): Pair<Long, Long>? {
        // Returns null while recording or when nothing is finished; otherwise it drops the newest
        // file and its pair and subtracts its duration, e.g. a 10000 to 25000 pair takes 15000 ms
        // off length.
        if (isRecording || beginEndPairs.size == 0 || recordFiles.size == 0) return null
        val file = File(recordFiles.removeAt(recordFiles.size - 1))
        if (file.exists()) file.delete()
        val pair = beginEndPairs.removeAt(beginEndPairs.size - 1)
        length -= pair.second - pair.first
        return pair
    }

    private fun checkReachMax() {
        // Adds finished pieces to the running piece; once the sum passes 299900 ms, code 4 is sent
        // on every further read until recording stops.
        val total = length + System.currentTimeMillis() - currentBegin
        if (total > 299900) {
            Timber.i("reach MAX\n$total\ntotal:$total")
            handler.sendEmptyMessage(4)
        }
    }

    private fun checkAudioTooLow(count: Int) {
        var sum = 0L
        for (index in 0 until count) {
            val v = pcmBuffer[index].toLong()
            sum += v * v
        }
        // integer mean of the squared samples, as decibels
        val power = 10 * log10((if (count > 0) sum / count else sum).toDouble())
        // Reads that returned no samples are not counted. A steady amplitude of 317 gives a mean
        // square of 100489, about 50.02 dB, which counts as valid; 316 gives about 49.99 dB and
        // does not.
        if (count > 0) {
            sampleCount++
            if (power >= 50) validSampleCount++

            Timber.v("dB: $power")
            Timber.v("sampleCount: $sampleCount")
            Timber.v("validSampleCount: $validSampleCount")
        }

        val now = System.currentTimeMillis()
        sampleCostTime += now - prevTimestamp
        prevTimestamp = now



        // After 30 s of recording, flags low volume when under 15% of reads reached 50 dB; e.g. 14
        // of 100 gives 0.14 and sends code 5, and with no counted reads the rate is NaN and
        // nothing is sent.
        if (sampleCostTime >= 30_000) {
            sampleCostTime = 0
            val rate = validSampleCount.toDouble() / sampleCount
            Timber.i("录音音量，rate: $rate")
            if (rate < 0.15F) {
                Timber.w("检测到录音音量过低，请检查设备状况。")
                handler.sendEmptyMessage(5)
            }

            sampleCount = 0
            validSampleCount = 0
        }
    }

    /**
     * pcmBuffer holds MIN_BUFFER_SIZE / 2 samples and bytes holds their two-byte form; both are
     * reused for every read on the executor thread.
     */
    private val pcmBuffer = ShortArray(MIN_BUFFER_SIZE / 2)
    private val bytes = ByteArray(MIN_BUFFER_SIZE)
    private fun realRecord() {
        executor.execute {
            try {

                currentBegin = System.currentTimeMillis()
                prevTimestamp = System.currentTimeMillis() // 记录起始测量时间戳
                val recordFileName = "${storeDir}/${dateFormat.format(Date())}_piece.pcm"

                val stream = BufferedOutputStream(FileOutputStream(File(recordFileName)))

                var countOfReads = 0
                // read用完后全部写入文件
                while (isRecording) {
                    // Reads at most half the minimum buffer size in samples, which matches
                    // pcmBuffer's length; a zero or negative count writes nothing but still runs
                    // both checks.
                    val count = audioRecord.read(pcmBuffer, 0, RecordBufferSize.MIN_BUFFER_SIZE_HALF)
                    if (count > 0) {
                        stream.write(ParserFunctions.shortsToBytes(pcmBuffer, bytes, count), 0, count * 2)
                    }

                    checkReachMax()
                    checkAudioTooLow(count)

                    // SIG_RECORDING is sent once per piece, after the first read.
                    if (++countOfReads == 1) {
                        handler.sendEmptyMessage(SIG_RECORDING)


                    }
                }
                stream.flush()
                stream.close()
                // Path and pair are added only after the stream is closed, so getRecordPaths never
                // lists a piece that is still being written.
                recordFiles.add(recordFileName)
                beginEndPairs.add(Pair(currentBegin, System.currentTimeMillis()).also {
                    length += it.second - it.first
                })
                handler.sendEmptyMessage(SIG_IDLE)

                Timber.w("IDLE.")
            } catch (e: Throwable) {
                // A failure, including one while creating the file, ends the piece without adding
                // it to either list and reports code 3 with the exception.
                handler.sendMessage(handler.obtainMessage(3, e))
            }
        }
    }


    companion object {

        /**
         * Device minimum buffer in bytes for 44.1 kHz mono 16-bit capture; it sizes the buffers
         * and, through RecordBufferSize, each read.
         */
        private val MIN_BUFFER_SIZE = android.media.AudioRecord.getMinBufferSize(44100,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val MIN_DURATION = 60 * 1000
        /** The signal sent once a piece has started recording (after its first read). */
        const val SIG_RECORDING = 2
        /** The signal sent once a piece is finished and the recorder is idle. */
        const val SIG_IDLE = 1



    }
}
