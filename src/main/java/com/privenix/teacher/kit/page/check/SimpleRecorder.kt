package com.privenix.teacher.kit.page.check

import android.media.AudioFormat
import android.media.AudioFormat.ENCODING_PCM_16BIT
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler

import hx.infrastructure.facility.LogService

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.Executors

import timber.log.Timber

/**
 * Records 16-bit mono 44100 Hz PCM to a file on one worker thread and reports volume, one-minute
 * overruns and write failures through the handler.
 */
class SimpleRecorder(private val logService: LogService, noiseReductionEnabled: Boolean) {

  companion object {
    private val MIN_BUFFER_SIZE = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, ENCODING_PCM_16BIT)
  }

  private val pcmBuffer = ShortArray(MIN_BUFFER_SIZE / 2)
  private val bytes = ByteArray(MIN_BUFFER_SIZE)
  private val audioRecord: AudioRecord
  private val ioExecutor = Executors.newSingleThreadExecutor()
  private var ioRunnableMsgHandler: Handler? = null
  @Volatile
  var isRecording = false
    private set

  /**
   * Incremented by stopRecord. A worker keeps running only while this matches the value it
   * captured.
   */
  @Volatile
  private var runnableVersion = 0

  @Volatile
  var startTime: Long = 0L
    private set
  /**
   * Two parties: the worker awaits it after closing the file, so another thread that awaits it
   * knows the file is complete.
   */
  val syncBarrier = CyclicBarrier(2)


  lateinit var filePath: String

  init {
    audioRecord = AudioRecord(if (noiseReductionEnabled) MediaRecorder.AudioSource.VOICE_COMMUNICATION else MediaRecorder.AudioSource.MIC,
        44100, AudioFormat.CHANNEL_IN_MONO, ENCODING_PCM_16BIT, 2 * MIN_BUFFER_SIZE)
  }

  /**
   * Calling this again while recording has no effect and returns true.
   */
  fun startRecord(audioPath: String): Boolean {
    if (isRecording) {
      return true
    }
    // Reset before the new worker starts, so a barrier left broken or half-used by an earlier run
    // does not block this one.
    syncBarrier.reset()
    filePath = audioPath
    isRecording = true
    startTime = System.currentTimeMillis()
    audioRecord.startRecording()
    val rState = audioRecord.recordingState
    Timber.d("recorder state: $rState")
    // If the device did not actually begin recording, state is rolled back and no worker is
    // started.
    if (rState != AudioRecord.RECORDSTATE_RECORDING) {
      stopRecord()
      return false
    }
    // A path that cannot be opened for writing is rolled back the same way.
    try {
      ioExecutor.submit(audioStreamRunnable())
    } catch (e: IOException) {
      logService.error(e)
      stopRecord()
      return false
    }
    return true
  }

  fun stopRecord() {
    if (!isRecording) return
    isRecording = false
    startTime = 0L
    audioRecord.stop()
    ++runnableVersion
  }

  fun setMessageHandler(handler: Handler) {
    ioRunnableMsgHandler = handler
  }

  fun destroy() {
    ioExecutor.shutdown()
    if (audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
      audioRecord.stop()
    }
    audioRecord.release()
  }

  /**
   * Captures the version, start time, output stream and handler when it is created. A later
   * setMessageHandler does not reach a running worker, and the start time cleared by stopRecord
   * does not reach its last read.
   */
  private fun audioStreamRunnable() = object : Runnable {
    private val thisRunnableVersion = runnableVersion
    private val thisStartTime = startTime
    private val out = BufferedOutputStream(FileOutputStream(File(filePath)))
    private val handler = ioRunnableMsgHandler
    private var dB = 0.0
    override fun run() {
      var r = 0
      try {
        while (thisRunnableVersion == runnableVersion) {
          r = audioRecord.read(pcmBuffer, 0, Consts.MIN_BUFFER_SIZE_HALF)
          // A negative count is a read error, e.g. from a released recorder: the recording ends.
          if (r < 0) break
          dB = 0.0
          if (r > 0) {
            for (i in 0 until r) {
              dB += (pcmBuffer[i] * pcmBuffer[i]).toDouble()
            }
            // Mean square of the samples. The log below turns it into a power level in dB.
            dB /= r
          }
          dB = 10 * Math.log10(dB)
          Timber.d("dB: $dB")
          // Negative values are not sent.
          if (dB >= 0) {
            // 1: current volume in dB
            handler?.sendMessage(handler.obtainMessage(1, dB))
          }
          if (r != 0) {
            // Writes r samples as r * 2 bytes.
            out.write(pcmBuffer.parse(bytes, r), 0, r * 2)
            if (System.currentTimeMillis() - thisStartTime > (60 * 1000)) {
              // 2: recording has exceeded one minute
              handler?.sendMessage(handler.obtainMessage(2))
            }
          }
        }
      } catch (e: IOException) {
        logService.error(e)
        // 16: write failure
        handler?.sendMessage(handler.obtainMessage(16))
      } finally {
        // After a failed write the flush can throw again; the file is still closed and the barrier
        // still reached.
        try {
          out.use { it.flush() }
        } finally {
          syncBarrier.await()
        }
      }
    }
  }


}
