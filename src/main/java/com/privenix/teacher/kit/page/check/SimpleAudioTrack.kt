package com.privenix.teacher.kit.page.check

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Streams a raw 16-bit mono 44100 Hz PCM file to an AudioTrack on one worker thread and reports
 * duration and progress through the handler.
 */
class SimpleAudioTrack(context: Context, private val handler: Handler) {

  companion object Warehouse {
    /** Handler what for playback progress; obj is the Int step count, one step per second. */
    const val MSG_PROGRESS = 2
  }

  /**
   * Streaming track with an 88200-byte buffer, which is one second of audio.
   */
  private val track: AudioTrack
  private val ioThread = Executors.newSingleThreadExecutor()
  @Volatile
  var isPlaying = false
    private set
  @Volatile
  private var fileSize = 0
  private var randomAccessFile: RandomAccessFile? = null
  private val position = AtomicInteger(0)
  private val lock = Any()

  init {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val sessionId = audioManager.generateAudioSessionId()
    track = AudioTrack(AudioAttributes.Builder()
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .build(),
        AudioFormat.Builder()
            .setSampleRate(44100)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build(),
        88200,
        AudioTrack.MODE_STREAM,
        sessionId
    )
  }

  /**
   * Closes any file opened earlier before opening the new one. If the path does not exist, no file
   * is left open, so play does nothing, and no duration message is sent.
   */
  fun setup(filePath: String) {
    synchronized(lock) {
      randomAccessFile?.close()
      randomAccessFile = null
      val file = File(filePath)
      if (file.exists()) {
        randomAccessFile = RandomAccessFile(file, "r")
        fileSize = file.length().toInt()
        // 16-bit mono at 44100 Hz is 88200 bytes per second
        handler.sendMessage(handler.obtainMessage(1, fileSize / 88200))
      }
    }
  }

  /**
   * Calls return quietly until setup has opened a file. Progress goes on from where the last play
   * paused.
   */
  fun play() {
    randomAccessFile ?: return
    handler.sendMessage(handler.obtainMessage(Warehouse.MSG_PROGRESS, position.get()))
    isPlaying = true
    track.play()
    ioThread.submit(playRunnable())
  }

  fun pause() {
    randomAccessFile ?: return
    isPlaying = false
    track.stop()
  }

  /**
   * Time is in seconds. For example, 3 s gives 3 * 44100 * 2 = 264600 bytes. The progress count
   * moves with it.
   */
  fun seekTo(time: Int) {
    randomAccessFile ?: return
    val p = time * 44100 * 2
    synchronized(lock) {
      randomAccessFile?.seek(p.toLong())
      position.set(time)
    }
  }

  fun release() {
    pause()
    synchronized(lock) {
      randomAccessFile?.close()
    }
    track.release()
    ioThread.shutdown()
  }

  /**
   * Each read is 88200 bytes, one second of audio, so each progress step stands for one second.
   */
  private fun playRunnable(): Runnable = object : Runnable {
    private val buffer = ByteArray(88200)
    override fun run() {
      var len: Int
      synchronized(lock) {
        randomAccessFile ?: return
        len = randomAccessFile!!.read(buffer)
      }
      // Stops at end of file, on a failed write, or when pause or release clears isPlaying.
      while (len > 0 && isPlaying) {
        val write = track.write(buffer, 0, len)
        if (write < 0) {
          break
        }
        handler.sendMessage(handler.obtainMessage(Warehouse.MSG_PROGRESS, position.incrementAndGet()))
        // The file can be closed or swapped by setup or release, so reads hold the same lock. A
        // null file ends the loop.
        synchronized(lock) {
          len = randomAccessFile?.read(buffer) ?: 0
        }
      }
      // At the end of the file it is rewound, and the counter reset and progress 0 reported, so the
      // UI and the next play return to the start. A pause keeps the place: the second read but not
      // played is given back to the file.
      if (len <= 0) {
        synchronized(lock) {
          randomAccessFile?.seek(0)
        }
        position.set(0)
        handler.sendMessage(handler.obtainMessage(Warehouse.MSG_PROGRESS, 0))
      } else {
        synchronized(lock) {
          randomAccessFile?.run { seek(filePointer - len) }
        }
      }
      isPlaying = false
      track.stop()
    }

  }

}
