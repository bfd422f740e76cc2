/*
 * Shows a finished review: the child's and teacher's details, the task image, a drawing canvas and
 * a recorded audio track whose playback drives everything else. onAttach takes the ReviewInfo from
 * the arguments, and onViewCreated fills the static views, parses the GIF schedule and then builds
 * the player. Each position callback from the player moves the seek bar, redraws the canvas up to
 * that time, adds gifts whose start time has been passed, swaps the task word for a timed GIF and
 * updates the remaining time. The seek bar listener and the player callbacks share userIsSeeking,
 * so the thumb is not moved while the user drags it.
 */
package com.privenix.teacher.eval.page.review

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.privenix.teacher.base.BaseFragment
import com.privenix.teacher.domain.ReviewInfo
import com.privenix.teacher.eval.R
import com.privenix.teacher.eval.page.eval.toastMsg
import com.privenix.teacher.eval.page.review.component.AudioPlayer
import com.privenix.teacher.eval.page.review.widget.CanvasView
import com.privenix.teacher.eval.page.review.widget.GiftView
import com.privenix.teacher.util.formatSimpleTime
import hx.infrastructure.glide.backgroundTarget
import hx.infrastructure.glide.borderedRoundedCorners
import hx.infrastructure.util.StringUtils
import java.util.Date

@Route(path = "/eval/review")
class ReviewFragment : BaseFragment() {

    /**
     * Created only in initAudioPlayerAndSeekBar, which does not run when no ReviewInfo was passed,
     * so lifecycle methods check isInitialized before touching it.
     */
    private lateinit var audioPlayer: AudioPlayer
    /**
     * Set by the seek bar listener while a finger is down; onPositionChanged then leaves the thumb
     * alone.
     */
    private var userIsSeeking = false
    private lateinit var reviewInfo: ReviewInfo
    /**
     * Null until initGifPlayer runs; showGifPlayer dereferences it with !!, so initGifPlayer has
     * to run before the player can report positions.
     */
    private var gifPlayerInfo: MutableList<PlayTime>? = null
    /**
     * Key of the GIF currently shown in iv_gif, or empty while the task word is visible; it lets a
     * new key swap the image without replaying the entry animation.
     */
    private var currentWord = ""


    companion object {
        /**
         * The task image height is the screen width times this factor, e.g. a 1080 px wide screen
         * gives (1080 × 1.3127…).toInt() = 1417 px.
         */
        private const val PCT_T_B_AFFINE = 1.312762975692749
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // as? yields null for a missing key or another type; run returns Unit after the
        // assignment, so the non-null test only tells whether the field was set.
        val hasReview = (arguments?.getSerializable(ReviewInfo::class.java.simpleName) as? ReviewInfo)
            ?.run { reviewInfo = this } != null

        // Without a ReviewInfo the lateinit field stays unset and any later read of it throws, so
        // the page closes once the transaction adding it has run (closing inside it would throw).
        if (!hasReview) {
            toast("初始化失败")
            Handler(Looper.getMainLooper()).post { router.close() }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_review, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without a ReviewInfo the page is closing, so nothing is set up.
        if (!::reviewInfo.isInitialized) return
        val iv = requireView().findViewById<ImageView>(R.id.imgTask)

        // The height is set before the image loads, so the image view keeps this fixed size
        // whatever the loaded picture's size.
        iv.layoutParams = iv.layoutParams.apply {
            height = (resources.displayMetrics.widthPixels * PCT_T_B_AFFINE).toInt()
        }

        requireView().findViewById<CanvasView>(R.id.canvasView).setData(reviewInfo.drawInfo)

        requireView().findViewById<TextView>(R.id.tvName).text = reviewInfo.childName
        requireView().findViewById<AppCompatTextView>(R.id.tvTaskWord).text = reviewInfo.taskWord
        requireView().findViewById<TextView>(R.id.tvTeacherName).text = reviewInfo.teacherName
        requireView().findViewById<TextView>(R.id.tvEvaluationTime).text = reviewInfo.evaluationTime.run {
            StringUtils.getTimeFormatText(Date(this))
        }

        // The third load draws a grey rounded rectangle as the task word's background: 4 dp
        // corners and a 1 dp border, i.e. 12 px and 3 px at density 3.
        Glide.with(this).let {
            it.load(reviewInfo.childAvatarUrl).into(requireView().findViewById(R.id.imgAvatar))
            it.load(reviewInfo.taskUrl).into(requireView().findViewById(R.id.imgTask))
            it.load(ColorDrawable(ResourcesCompat.getColor(resources, R.color.gray6, null)))
                .borderedRoundedCorners(
                    radius = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        4f,
                        resources.displayMetrics
                    ),
                    borderThickness = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        1f,
                        resources.displayMetrics
                    ),
                    borderColor = ResourcesCompat.getColor(resources, R.color.gray5, null)
                )
                .into(requireView().findViewById<AppCompatTextView>(R.id.tvTaskWord).backgroundTarget())
        }

        requireView().findViewById<Button>(R.id.btnClose).setOnClickListener { router.close() }

        // Until the player reports it is prepared, a tap only shows a loading toast; after that
        // the same button toggles between play and pause.
        requireView().findViewById<ImageView>(R.id.btnPlay).setOnClickListener {
            if (audioPlayer.isPrepared) {
                if (audioPlayer.isPlaying()) pauseAudio() else startAudio()
            } else {
                toast("加载中")
            }
        }

        // Must come before the player is built, because player callbacks call showGifPlayer, which
        // needs gifPlayerInfo.
        initGifPlayer()

        initAudioPlayerAndSeekBar()
    }

    override fun onResume() {
        super.onResume()
        // Redraws the canvas without a position when the page comes back to the front.
        requireView().findViewById<CanvasView>(R.id.canvasView).refresh()
    }

    override fun onPause() {
        super.onPause()
        if (::audioPlayer.isInitialized) pauseAudio()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The player made with the view is released with it, so a recreated view leaves none
        // behind; onPause only pauses it.
        if (::audioPlayer.isInitialized) audioPlayer.release()
    }

    private fun initAudioPlayerAndSeekBar() {
        // Every callback below returns early unless the fragment is at least STARTED, so no view
        // lookup runs while it is stopped or before it has started.
        audioPlayer = object : AudioPlayer(requireContext() as Activity, reviewInfo.audioLength.toInt()) {

            // End of the window already searched for gifts. Starting at -1 makes the first window
            // begin at 0; Int.MAX_VALUE marks a completed play.
            private var previousPosition = -1

            override fun onDurationChanged(duration: Int) {
                if (lifecycle.currentState <= Lifecycle.State.CREATED) return

                requireView().findViewById<SeekBar>(R.id.seekBar).max = duration
            }

            // The single place where playback time reaches the UI; each step below depends only on
            // this position.
            override fun onPositionChanged(position: Int) {
                if (lifecycle.currentState <= Lifecycle.State.CREATED) return

                if (!userIsSeeking) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        requireView().findViewById<SeekBar>(R.id.seekBar)
                            .setProgress(position, true)
                    } else {
                        requireView().findViewById<SeekBar>(R.id.seekBar).progress = position
                    }
                }

                requireView().findViewById<CanvasView>(R.id.canvasView).refresh(position)

                updateGifts(position)

                showGifPlayer(position)


                requireView().findViewById<TextView>(R.id.tvTimeLength).let {
                    // Shows the time left, e.g. an audio length of 30000 at position 12000 formats
                    // 18000.
                    it.text = formatSimpleTime(reviewInfo.audioLength - position)
                }

            }

            override fun onStateChanged(state: State) {
                if (lifecycle.currentState <= Lifecycle.State.CREATED) return

                when (state) {
                    State.PLAYING -> {
                        // After a completed play, passing 0 resets previousPosition to 0, so gifts
                        // are added again from the start; a gift with startTime 0 is not matched
                        // here, because the window starts at previousPosition + 1. Resuming after a
                        // pause keeps previousPosition, so no gift is added twice.
                        if (previousPosition == Int.MAX_VALUE) updateGifts(0)
                    }
                    State.COMPLETED -> {
                        // Adds every gift not yet shown and sets previousPosition to
                        // Int.MAX_VALUE, which the PLAYING branch then detects.
                        updateGifts(Int.MAX_VALUE)
                        requireView().findViewById<ImageView>(R.id.btnPlay)
                            .setImageResource(R.mipmap.ic_audio_play)
                    }
                    else -> {
                    }
                }
            }

            // Adds each gift whose startTime lies in (previousPosition, position]. A seek
            // backwards adds nothing but lowers previousPosition, so replaying that span adds its
            // gifts again. A null or empty gift list leaves previousPosition unchanged.
            private fun updateGifts(position: Int) {
                reviewInfo.gifts?.run giftNotNull@{
                    if (isEmpty()) return@giftNotNull

                    if (position > previousPosition) {
                        // For example, with previousPosition 1000 and position 1250, gifts
                        // starting at 1001 through 1250 are added, each once.
                        filter { previousPosition + 1 <= it.startTime && position >= it.startTime }
                            .forEach {
                                requireView().findViewById<GiftView>(R.id.giftView).addImageView(it)
                            }
                    }
                    previousPosition = position
                }
            }
        }

        audioPlayer.loadMedia(reviewInfo.audioUrl)

        // Sets the same drawing data again on the canvas that onPositionChanged redraws.
        requireView().findViewById<CanvasView>(R.id.canvasView).setData(reviewInfo.drawInfo)

        requireView().findViewById<SeekBar>(R.id.seekBar)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

                // Last progress set by the user's finger; the player is told about it only on
                // release, not while dragging.
                private var userSelectedPosition = 0

                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) userSelectedPosition = progress
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    userIsSeeking = true
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    userIsSeeking = false
                    // The seek goes to the player only when the finger lifts; the player's next
                    // position callback then moves the thumb again.
                    audioPlayer.seekTo(userSelectedPosition)
                }
            })
    }

    /**
     * Each gifUrls entry is "key,url"; entries with fewer than two parts, or an empty key or URL,
     * are dropped. gifInfo is a flat comma list read three items at a time, e.g. "a,100,900" gives
     * one PlayTime built from a, 100 and 900.
     */
    private fun initGifPlayer() {
        val teamGifUrl = mutableListOf<GifUrl>()
        reviewInfo.gifUrls?.forEach { entry ->
            val cc = entry.split(",")
            if (cc.size > 1 && cc[0].isNotEmpty() && cc[1].isNotEmpty()) {
                teamGifUrl.add(GifUrl(cc[0], cc[1]))
            }
        }
        val temp = reviewInfo.gifInfo?.split(",")
        val playTimes = mutableListOf<PlayTime>()
        temp?.let {
            var i = 0
            while (i < temp.size) {
                // When any of the three items is missing or empty, the reader moves ahead by one
                // item instead of three and tries again from there.
                if (temp[i].isNullOrEmpty()) {
                    i++
                    continue
                }
                if (i + 1 >= temp.size || temp[i + 1].isNullOrEmpty()) {
                    i++
                    continue
                }
                if (i + 2 >= temp.size || temp[i + 2].isNullOrEmpty()) {
                    i++
                    continue
                }
                val gif = PlayTime(temp[i], temp[i + 1], temp[i + 2])
                // The first gifUrls entry whose key equals the first item supplies gif_url; later
                // matches are ignored.
                run team_gif@ {
                    teamGifUrl.forEach {
                        if (temp[i] == it.key) {
                            gif.gif_url = it.url
                            return@team_gif
                        }
                    }
                }

                playTimes.add(gif)
                i += 3
            }
        }
        gifPlayerInfo = playTimes
    }


    /**
     * Uses the first entry with start_time < position ≤ end_time, e.g. start 100 and end 900 match
     * positions 101 to 900. When no entry matches, the overlay slides out and the task word
     * returns.
     */
    private fun showGifPlayer(position: Int) {
        var currentPosition = 0
        gifPlayerInfo!!.forEach {
            if (it.start_time.toInt() < position && it.end_time.toInt() >= position) {

                // Entry happens only while the GIF is not visible and the word is not hidden;
                // otherwise a different key only swaps the image.
                if (requireView().findViewById<ImageView>(R.id.iv_gif).visibility != View.VISIBLE
                    && requireView().findViewById<AppCompatTextView>(R.id.tvTaskWord).visibility != View.INVISIBLE
                ) {

                    //进场
                    val animation =
                        AnimationUtils.loadAnimation(requireContext(), R.anim.gif_in)
                    requireView().findViewById<ImageView>(R.id.iv_gif).startAnimation(animation)
                    requireView().findViewById<ImageView>(R.id.iv_gif).visibility = View.VISIBLE
                    requireView().findViewById<AppCompatTextView>(R.id.tvTaskWord).visibility =
                        View.INVISIBLE
                    //noinspection CheckResult
                    Glide.with(this)
                        .load("https://static.example${it.gif_url}")
                        .borderedRoundedCorners(
                            radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics),
                            borderThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics),
                            borderColor = Color.WHITE
                        )
                        .into(requireView().findViewById(R.id.iv_gif))

                    currentWord = it.key
                    // Stops after the first matching entry, so overlapping windows never show more
                    // than one GIF.
                    return
                }

                if (currentWord != it.key) {
                    currentWord = it.key
                    //noinspection CheckResult
                    Glide.with(this)
                        .load("https://static.example${it.gif_url}")
                        .borderedRoundedCorners(
                            radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics),
                            borderThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics),
                            borderColor = Color.WHITE
                        )
                        .into(requireView().findViewById(R.id.iv_gif))
                }
                return
            } else {
                currentPosition += 1
            }
        }
        // A match returns early, so the count reaches the list size only when no entry matched,
        // including when the list is empty.
        if (currentPosition >= gifPlayerInfo!!.size) {
            //退场
            if (requireView().findViewById<ImageView>(R.id.iv_gif).visibility == View.VISIBLE) {
                val animation =
                    AnimationUtils.loadAnimation(requireContext(), R.anim.gif_out)
                requireView().findViewById<ImageView>(R.id.iv_gif).startAnimation(animation)
                requireView().findViewById<ImageView>(R.id.iv_gif).visibility = View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.tvTaskWord).visibility =
                    View.VISIBLE
                // Cleared so that the next matching window plays the entry animation again.
                currentWord = ""
            }
        }
    }


    /**
     * The play icon is switched to the pause icon before playback starts; nothing happens if the
     * audio is already playing.
     */
    private fun startAudio() {
        if (!audioPlayer.isPlaying()) {
            requireView().findViewById<ImageView>(R.id.btnPlay)
                .setImageResource(R.mipmap.ic_audio_pause)
            audioPlayer.play()
        }
    }

    /**
     * Also called from onPause, so leaving the page stops the sound and resets the icon to play.
     */
    private fun pauseAudio() {
        if (audioPlayer.isPlaying()) {
            requireView()?.findViewById<ImageView>(R.id.btnPlay)
                ?.setImageResource(R.mipmap.ic_audio_play)
            audioPlayer.pause()
        }
    }
}

/**
 * Shows a toast through the context the fragment is attached to; requireContext throws if the
 * fragment is not attached.
 */
private fun Fragment.toast(msg: String) = requireContext().toastMsg(msg)
