/*
 * Wraps a MediaPlayer for one audio URL at a time and reports duration, position and state through
 * abstract callbacks that a subclass implements. loadMedia resets or creates the player and
 * prepares it asynchronously. Once it is prepared, the player decides whether to adjust the
 * timeline, reports the duration and position 0, and starts playing. While it plays, a
 * single-thread scheduler posts a task to the UI thread every 500 ms to report the position.
 * Completion or release shuts the scheduler down. When the real duration differs from
 * supposedAudioLength by more than 5000 ms, values are reported on the supposed timeline and seeks
 * are mapped back onto the real one.
 */
package com.privenix.teacher.eval.page.review.component

import android.app.Activity
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import androidx.annotation.UiThread
import hx.infrastructure.util.checkUIThread
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import timber.log.Timber

abstract class AudioPlayer(private val act: Activity, private val supposedAudioLength: Int) {

    enum class State {
        INVALID,
        PLAYING,
        PAUSED,
        RESET,
        COMPLETED
    }

    private var mediaPlayer: MediaPlayer? = null

    private var audioUrl: String? = null

    /**
     * Cleared on each load and set in onPrepared. play, pause and seekTo do nothing until it is
     * true.
     */
    var isPrepared: Boolean = false

    private var executor: ScheduledExecutorService? = null

    /**
     * Set when the prepared duration differs from supposedAudioLength by more than 5000 ms.
     */
    private var isAdjustAudioLength: Boolean = false

    abstract fun onDurationChanged(length: Int)

    abstract fun onPositionChanged(position: Int)

    abstract fun onStateChanged(state: State)

    fun loadMedia(audioUrl: String?) {
        checkUIThread()

        isPrepared = false

        this.audioUrl = audioUrl

        initializeMediaPlayer()
        try {
            // A failure here is only printed, and loading goes on.
            mediaPlayer!!.setDataSource(act, Uri.parse(audioUrl))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            mediaPlayer!!.prepareAsync()
            // Playback starts automatically as soon as preparation finishes.
            mediaPlayer!!.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                override fun onPrepared(mp: MediaPlayer) {
                    isPrepared = true
                    initializeProgressCallback()
                    play()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun release() {
        checkUIThread()

        // Stops the ticker without reporting position 0.
        stopUpdatingCallbackWithPosition(false)
        mediaPlayer?.apply {
            release()

            // With the field null, later calls do nothing until loadMedia creates a new player.
            mediaPlayer = null
        }
    }

    fun isPlaying(): Boolean {
        checkUIThread()
        return mediaPlayer?.isPlaying == true
    }

    fun play() {
        checkUIThread()
        if (mediaPlayer != null) {
            if (!mediaPlayer!!.isPlaying && this.isPrepared == true) {
                mediaPlayer!!.start()
                onStateChanged(State.PLAYING)
                // Position reports begin with each successful start.
                startUpdatingCallbackWithPosition()
            }
        }
    }

    fun pause() {
        checkUIThread()
        if (mediaPlayer != null) {
            // The ticker keeps running while paused, but it reports nothing while the player is
            // not playing.
            if (mediaPlayer!!.isPlaying && this.isPrepared == true) {
                mediaPlayer!!.pause()
                onStateChanged(State.PAUSED)
            }
        }
    }

    fun seekTo(ms: Int) {
        checkUIThread()
        if (mediaPlayer != null) {
            if (this.isPrepared == true) {
                mediaPlayer!!.seekTo(ms)
                Log.d("AudioPlayer", "seekTo: " + ms)
                if (isAdjustAudioLength) {
                    // map the position on the supposed timeline onto the real media duration
                    val timelineRatio =
                        mediaPlayer!!.duration.toDouble() / supposedAudioLength.toDouble()
                    mediaPlayer!!.seekTo((ms * timelineRatio).toInt())
                } else {
                    mediaPlayer!!.seekTo(ms)
                }
            }
        }
    }

    private fun initializeProgressCallback() {
        checkUIThread()

        val audioLength = mediaPlayer!!.duration
        val offset = abs(supposedAudioLength - audioLength)
        // Example: with a supposed length of 60000, a real duration of 66000 gives an offset of
        // 6000 and turns adjustment on, while 64000 gives 4000 and leaves it off.
        if (offset > 5 * 1000) {
            isAdjustAudioLength = true
        }

        Log.d(
            "AudioPlayer",
            "isAdjustAudioLength: $isAdjustAudioLength // mediaPlayerAudioLength: $audioLength // offset: $offset"
        )

        innerOnDurationChanged(audioLength)
        innerOnPositionChanged(0)
    }

    private fun initializeMediaPlayer() {
        checkUIThread()
        // A player left from an earlier load is reset, so it takes the new data source.
        mediaPlayer?.reset()
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer()

            // The completion listener is attached only when the player is first created.
            mediaPlayer!!.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(mp: MediaPlayer?) {
                    stopUpdatingCallbackWithPosition(true)
                    onStateChanged(State.COMPLETED)
                }
            })
        }
    }

    private fun startUpdatingCallbackWithPosition() {
        checkUIThread()
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor()
        }
        // The task runs at once and then every 500 ms, and each run is posted to the UI thread
        // because the player is used only there.
        executor!!.scheduleAtFixedRate(
            { act.runOnUiThread { updateProgressCallbackTask() } },
            0,
            500,
            TimeUnit.MILLISECONDS
        )
    }

    private fun stopUpdatingCallbackWithPosition(resetUIPlaybackPosition: Boolean) {
        checkUIThread()
        if (executor != null) {
            // shutdownNow cancels the pending runs, and the next play creates a fresh executor.
            executor!!.shutdownNow()
            executor = null
            // Position 0 is reported only if a ticker was running, as on completion.
            if (resetUIPlaybackPosition) {
                innerOnPositionChanged(0)
            }
        }
    }

    @UiThread
    internal fun updateProgressCallbackTask() {
        checkUIThread()
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) {
                val currentPosition = mediaPlayer!!.currentPosition
                innerOnPositionChanged(currentPosition)
            }
        }
    }

    private fun innerOnDurationChanged(duration: Int) {
        if (isAdjustAudioLength) {
            // With adjustment active, listeners see the supposed length and not the real duration.
            onDurationChanged(supposedAudioLength)
        } else {
            onDurationChanged(duration)
        }
    }

    private fun innerOnPositionChanged(position: Int) {
        // With adjustment active, positions are mapped onto the supposed timeline, as the duration
        // is, e.g. 60000 ms into a 120000 ms file against 60000 supposed reports 30000.
        val p = if (isAdjustAudioLength) (position * supposedAudioLength.toDouble() / mediaPlayer!!.duration).toInt() else position
        onPositionChanged(p)
        Timber.d("position: $p")
    }

    companion object {

    }
}
