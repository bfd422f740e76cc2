/*
 * Runs a microphone check screen: a button starts and stops a recording to a WAV file in app
 * storage, and the recorder's level messages update a decibel label and animate a green arc over a
 * ring gauge drawn on a TextureView. After a stop, the take is loaded into a player driven by a
 * play button and a seek bar. Recorder and player report back through main-looper Handlers keyed
 * on Message.what, so their view updates run on the main thread. initDrawConfig must compute the
 * gauge rectangles from the laid-out view size before drawBackground runs. Stopping waits on the
 * recorder's barrier off the main thread before replay starts.
 */
package com.privenix.teacher.kit.page.check

import android.animation.Animator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.SeekBar
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.alibaba.android.arouter.facade.annotation.Route
import com.privenix.teacher.base.BaseFragment
import com.privenix.teacher.data.IUserRepository
import com.privenix.teacher.kit.R
import com.privenix.teacher.util.formatSimpleTime

import hx.infrastructure.android.graphics.postSetRoundGradientDrawableVertical
import hx.infrastructure.android.graphics.roundColorDrawable
import hx.infrastructure.android.widget.SquareTextureView
import hx.infrastructure.facility.LogService

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_audio_check.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.android.ext.android.inject

@Route(path = "/kit/check")
class AudioCheckFragment : BaseFragment() {
    private val logService: LogService by inject()
    private val userRepository: IUserRepository  by inject()
    private var progressJob: Job? = null
    /**
     * Created on first use, so the noise-reduction setting is read from the repository once and
     * later changes do not reach this recorder.
     */
    private val recorder: SimpleRecorder by lazy {
        SimpleRecorder(logService, userRepository.isNoiseReductionEnabled)
    }
    /**
     * Path of the current take; startRecord deletes the previous file before replacing it, so at
     * most one take from this screen is kept at a time.
     */
    private var testFilePath: String? = null
    /**
     * Latest level, observed in setupViews to fill the decibel label.
     */
    private val liveDecibel = MutableLiveData<Int>()
    /**
     * Holds only the most recent level animation; stopRecord and onStop cancel it through this
     * field.
     */
    private var animator: ValueAnimator? = null
    /**
     * True while a finger is on the seek bar, so player progress messages do not move the thumb
     * under the user.
     */
    private var userIsSeeking: Boolean = false
    private val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
    private val player: SimpleAudioTrack by lazy {
        SimpleAudioTrack(
            requireContext(),
            object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(msg: Message) {
                    // Messages arriving after onStop (state CREATED) or after destruction are
                    // dropped so no view is touched while hidden or gone.
                    if (lifecycle.currentState <= Lifecycle.State.CREATED) {
                        return
                    }
                    when (msg.what) {
                        1 -> {
                            // What 1 carries the track length, used as the seek bar range;
                            // progress messages are then positions in the same units.
                            seekBar.max = msg.obj as Int
                        }
                        SimpleAudioTrack.MSG_PROGRESS -> {
                            if (!userIsSeeking) {
                                val progress = msg.obj as Int
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    seekBar.setProgress(progress, true)
                                } else {
                                    seekBar.progress = progress
                                }
                            }
                        }
                        // What 3 pauses, which also swaps the button back to the play icon.
                        3 -> {
                            (requireContext() as Activity).runOnUiThread {
                                pauseAudio()
                            }
                        }
                    }
                }
            }
        )
    }

    /**
     * The four rectangles are set only by initDrawConfig; drawBackground and the level animation
     * read them, so they must not run before it.
     */
    private lateinit var bigRect: RectF
    internal lateinit var innerArcRect: RectF
    internal lateinit var dashArcRect: RectF
    private lateinit var innerRect: RectF
    /**
     * 15% of the view width; sets the ring insets and, through dashPaint, the dash stroke width.
     */
    private var innerWidth = 0.0

    private val paintWidth: Float by lazy {
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            3f,
            resources.displayMetrics
        )
    }
    /**
     * Shared by the background and the level arc; each draw sets style and colour before use,
     * because the previous draw leaves them changed.
     */
    internal val paint: Paint by lazy {
        Paint().apply {
            strokeWidth = paintWidth
            isAntiAlias = true
        }
    }
    /**
     * Dashes are 1 dp on and 16 dp off, giving tick marks around the dashed ring.
     */
    internal val dashPaint: Paint by lazy {
        Paint().apply {
            style = Paint.Style.STROKE
            isAntiAlias = true
            strokeCap = Paint.Cap.BUTT
            pathEffect = DashPathEffect(
                floatArrayOf(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        1f,
                        resources.displayMetrics
                    ),
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        16f,
                        resources.displayMetrics
                    )
                ), 0f
            )
            // Read once, when the paint is first used, so initDrawConfig must have set innerWidth
            // before that; a later size change keeps the old width.
            strokeWidth = (innerWidth / 4).toFloat()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_audio_check, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        setupRecorderMsgHandler()
    }

    override fun onResume() {
        super.onResume()
        // Repaints the empty gauge on return to the screen; lockCanvas gives null while the
        // surface is unavailable, and the draw is then skipped.
        textureView.lockCanvas()?.let {
            drawBackground(it)
            textureView.unlockCanvasAndPost(it)
        }
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen pauses replay and stops the level animation; recording itself is not
        // stopped here.
        pauseAudio()
        animator?.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both are released only with the fragment, since they are kept across view changes by
        // their lazy fields.
        recorder.destroy()
        player.release()
    }

    private fun setupViews() {
        tvTitle.background = ColorDrawable(ResourcesCompat.getColor(resources, R.color.blue, null))
        vBackground.postSetRoundGradientDrawableVertical(
            ResourcesCompat.getColor(resources, R.color.black, null),
            Color.parseColor("#2B8DF1"),
            0f
        )
        btnBack.setOnClickListener {
            activity?.onBackPressed()
        }
        textureView.setOpaque(false)
        btnCheck.background = roundColorDrawable(
            ResourcesCompat.getColor(resources, R.color.blue, null),
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                4f,
                resources.displayMetrics
            )
        )
        btnCheck.text = "开始检测"
        // The same button starts and stops; recorder.isRecording decides which, so a second tap
        // ends the take.
        btnCheck.setOnClickListener {
            if (!recorder.isRecording) {
                startRecord()
            } else {
                stopRecord()
            }
        }
        vReplay.background = roundColorDrawable(
            ResourcesCompat.getColor(resources, R.color.yellow, null),
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                4f,
                resources.displayMetrics
            )
        )
        textureView.apply {
            val vto = viewTreeObserver
            // Runs once, before the first draw, when the view has its size; the work is posted so
            // it runs after this pass, then the listener removes itself.
            vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    this@apply.post {
                        initDrawConfig()
                        val canvas = textureView.lockCanvas()
                        drawBackground(canvas)
                        textureView.unlockCanvasAndPost(canvas)
                    }
                    // An observer captured earlier can go dead when the view is reattached, so
                    // removal falls back to the view's current observer.
                    if (vto.isAlive) {
                        vto.removeOnPreDrawListener(this)
                    } else {
                        this@apply.viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    // Returning true lets the current draw pass go ahead.
                    return true
                }
            })
        }

        liveDecibel.observe(this, Observer {
            if (it != null) {
                var num = it
                // Negative levels show as 0, e.g. -3 gives "0".
                if (num < 0) {
                    num = 0
                }
                tvDecibel.text = "$num"
            }
        })

        btnPlay.setOnClickListener {
            if (player.isPlaying) {
                pauseAudio()
            } else {
                startAudio()
            }
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            private var userSelectedPosition = 0
            override fun onProgressChanged(
                seekBar: SeekBar?, progress: Int, fromUser: Boolean
            ) {
                // Only user drags update the stored position; progress set by the player must not
                // become a seek target.
                if (fromUser) {
                    userSelectedPosition = progress
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                userIsSeeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                userIsSeeking = false
                // The seek happens once, on release, to the last dragged position.
                player.seekTo(userSelectedPosition)
            }
        })


        val audioManager: AudioManager =
            ContextCompat.getSystemService(requireContext(), AudioManager::class.java)!!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            var theAudioDeviceInfo: AudioDeviceInfo? = null
            // Any input device of the listed external types marks a headset; return@forEach only
            // skips to the next device, and the label only depends on whether one matched.
            audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).forEach { device ->
                if (arrayOf(
                        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                        AudioDeviceInfo.TYPE_WIRED_HEADSET,
                        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                        AudioDeviceInfo.TYPE_BUS,
                        AudioDeviceInfo.TYPE_HEARING_AID,
                        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                        AudioDeviceInfo.TYPE_USB_DEVICE,
                        AudioDeviceInfo.TYPE_USB_HEADSET
                    ).contains(device.type)
                ) {
                    theAudioDeviceInfo = device
                    return@forEach
                }
            }
            tvDeviceType.text = if (theAudioDeviceInfo != null) "外置耳机" else "内置麦克风"
        } else {
            // Before API 23 the deprecated wired-headset flag is the only check, so Bluetooth and
            // USB inputs show as the built-in microphone.
            @Suppress("DEPRECATION")
            tvDeviceType.text = if (audioManager.isWiredHeadsetOn) "外置耳机" else "内置麦克风"
        }
    }

    private fun setupRecorderMsgHandler() {
        recorder.setMessageHandler(object : Handler(Looper.getMainLooper()) {
            // These counters live as long as the handler, so they carry over from one recording to
            // the next.
            var prevTime = System.currentTimeMillis()
            var previousDecibel = 0
            var i = 0
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    1 -> {
                        // Level messages still queued after a stop are ignored so the gauge stays
                        // reset.
                        if (!recorder.isRecording) {
                            return
                        }
                        val currentTimeMillis = System.currentTimeMillis()
                        // Samples closer than 200 ms to the last accepted one are dropped.
                        if (currentTimeMillis - prevTime > 200) {
                            val v = (msg.obj as Double).toInt()
                            liveDecibel.value = v

                            // Only every second accepted sample is animated, so animations start
                            // at least about 400 ms apart, matching their 400 ms duration.
                            if (i++ % 2 == 0) {
                                val propertyValuesHolder = PropertyValuesHolder.ofFloat(
                                    "decibel",
                                    previousDecibel.toFloat(),
                                    v.toFloat()
                                )
                                animator = ValueAnimator().apply {
                                    setValues(propertyValuesHolder)
                                    duration = 400
                                    interpolator = LinearInterpolator()
                                    addUpdateListener {
                                        textureView?.let { t ->
                                            t.lockCanvas()?.let { canvas ->
                                                drawBackground(canvas)
                                                val animatedValue =
                                                    it.getAnimatedValue("decibel") as Float
                                                // The arc spans 270 degrees for a level of 96; e.g.
                                                // a level of 48 sweeps 135 degrees, half the gauge,
                                                // starting at the lower left.
                                                val sweepAngle = (270f * animatedValue) / 96

                                                paint.color = Color.GREEN
                                                canvas.drawArc(innerArcRect, 135f, sweepAngle, false, paint)

                                                dashPaint.color = Color.GREEN
                                                canvas.drawArc(dashArcRect, 135f, sweepAngle, false, dashPaint)
                                                textureView.unlockCanvasAndPost(canvas)
                                            }
                                        }
                                    }
                                }
                                animator?.start()

                                // The next animation starts from this level, so the arc moves
                                // smoothly from value to value.
                                previousDecibel = v
                            }

                            prevTime = currentTimeMillis
                        }
                    }
                    2 -> {
                        // What 2 ends the recording from the recorder side as the button does
                        // (display reset, then replay); what 16 does the same after showing an
                        // error toast.
                        stopRecord()
                    }
                    16 -> {
                        this@AudioCheckFragment.toast("程序内部异常")
                        stopRecord()
                    }
                }
            }
        })
    }

    private fun startRecord() {
        // 删除历史文件
        testFilePath?.let { File(it).delete() }
        // Named from the app files directory and a timestamp to the second.
        testFilePath =
            "${requireContext().filesDir.absolutePath}/temp_${dateFormat.format(Date())}_piece.wav"
        // On failure the button stays in its idle state and no timer starts.
        if (!recorder.startRecord(testFilePath!!)) {
            toast("启动失败")
            return
        }
        btnCheck.background = roundColorDrawable(
            ResourcesCompat.getColor(resources, R.color.red, null),
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                4f,
                resources.displayMetrics
            )
        )
        // Cancelling first keeps only one label-updating loop running.
        progressJob?.cancel()
        progressJob = launch(Dispatchers.Main) {
            while (true) {
                delay(250)
                // Every 250 ms the button shows the time since the recorder's start.
                btnCheck.text =
                    formatSimpleTime(System.currentTimeMillis() - recorder.startTime)
            }
        }
        // The replay control stays hidden until a stop has produced a finished file, and any
        // playing take is paused.
        vReplay.visibility = View.INVISIBLE
        pauseAudio()
    }

    private fun stopRecord() {
        // Ignores a stop when nothing is recording.
        if (!recorder.isRecording) {
            return
        }
        recorder.stopRecord()
        // The cancel listener resets the gauge and the button. It runs after cancel() has stopped
        // the last level animation, and also when that one had already ended or none ever started
        // (the animator then calls no listener), so a stop always clears the display.
        val reset = object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator?) {}

            override fun onAnimationCancel(animation: Animator?) {
                val canvas = textureView.lockCanvas()
                drawBackground(canvas)
                textureView.unlockCanvasAndPost(canvas)
                btnCheck.background = roundColorDrawable(
                    ResourcesCompat.getColor(resources, R.color.blue, null),
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        4f,
                        resources.displayMetrics
                    )
                )
                btnCheck.text = "开始检测"
                tvDecibel.text = "0"
            }

            override fun onAnimationStart(animation: Animator?) {}

        }
        animator?.cancel()
        reset.onAnimationCancel(animator)
        // Stops the elapsed-time loop so it cannot overwrite the reset label.
        progressJob?.cancel()

        this.launch(Dispatchers.IO) {
            // Nothing to replay if no take path was ever set.
            val path = testFilePath ?: return@launch
            try {
                // The barrier wait is bounded at 4 s, well past the worker's last read; a timeout
                // or any other failure ends in the catch, which toasts and logs rather than playing.
                recorder.syncBarrier.await(4, TimeUnit.SECONDS)
                withContext(Dispatchers.Main) {
                    // Replay starts only if the fragment has not been destroyed while waiting.
                    if (lifecycle.currentState >= Lifecycle.State.CREATED) {
                        vReplay.visibility = View.VISIBLE
                        setupPlayer(path)
                        startAudio()
                    }
                }
            } catch (e: Throwable) {
                toast("播放失败，数据同步超时：${e.message}")
                logService.error(e)
            }
        }
    }

    internal fun initDrawConfig() {
        val width = textureView.width
        val height = textureView.height
        bigRect = RectF(
            0f, 0f, width.toFloat(), height.toFloat()
        )
        innerRect = RectF(
            0f, 0f, width.toFloat(), height.toFloat()
        )
        innerRect.inset(paintWidth / 2, paintWidth / 2)
        innerWidth = width * 0.15

        innerArcRect = RectF(
            0f, 0f, width.toFloat(), height.toFloat()
        )
        innerArcRect.inset(
            (innerWidth + paintWidth / 2).toFloat(),
            (innerWidth + paintWidth / 2).toFloat()
        )
        dashArcRect = RectF(
            0f, 0f, width.toFloat(), height.toFloat()
        )
        dashArcRect.inset(
            (innerWidth / 2).toFloat(),
            (innerWidth / 2).toFloat()
        )
    }

    internal fun drawBackground(canvas: Canvas) {
        // Clears to transparent first, since the view is non-opaque and each frame is drawn from
        // scratch.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        paint.style = Paint.Style.FILL
        paint.color = ResourcesCompat.getColor(resources, R.color.blue, null)

        canvas.drawOval(
            bigRect, paint
        )

        paint.style = Paint.Style.STROKE
        paint.color = Color.WHITE
        // Arcs start at 135 degrees and sweep 270 clockwise, leaving a 90-degree gap at the
        // bottom.
        canvas.drawArc(innerRect, 135f, 270f, false, paint)
        canvas.drawArc(innerArcRect, 135f, 270f, false, paint)

        dashPaint.color = Color.WHITE
        canvas.drawArc(dashArcRect, 135f, 270f, false, dashPaint)
    }


    internal fun setupPlayer(path: String) {
        // Loads the take; the player later reports its length as what 1.
        player.setup(path)
    }

    internal fun startAudio() {
        // Checking isPlaying keeps the icon and player in step when a play is asked for twice.
        if (!player.isPlaying) {
            btnPlay.setImageResource(R.mipmap.ic_audio_pause)
            player.play()
        }
    }

    internal fun pauseAudio() {
        if (player.isPlaying) {
            btnPlay?.setImageResource(R.mipmap.ic_audio_play)
            player.pause()
        }
    }

}

// Shows a short (or long) toast on the main thread, using the host activity or else the fragment's context.
private fun Fragment.toast(msg: String, isLong: Boolean = false) {
    // Returns silently when the fragment is detached and no context is left.
    val c: Context = activity ?: context ?: return
    val showToast = {
        Toast.makeText(c, msg, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }
    // Toasts must be shown on the main thread; calls from the IO coroutine in stopRecord take the
    // posting branch.
    if (Thread.currentThread() == c.mainLooper.thread) {
        showToast()
    } else {
        Handler(c.mainLooper).post { showToast() }
    }
}
