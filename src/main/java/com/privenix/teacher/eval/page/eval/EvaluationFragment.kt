/*
 * Runs the screen where a teacher records a spoken evaluation of a student's task while drawing on
 * it, choosing gifts and playing demo clips. onAttach builds an AudioRecorder, and its state
 * signals drive uiStartRecord and uiStopRecord, so the UI follows the recorder rather than the
 * button taps. onCreateView stores the task and hands it to EvaluationViewModel, and onViewCreated
 * then renders views, wires listeners and observes the view model's LiveData. The recorder's
 * beginEndPairs are shared by the progress slices, canvas paths and gift undo, so undo removes the
 * last segment from all three. The recorder is idled in onPause and released in onDestroy.
 */
package com.privenix.teacher.eval.page.eval

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.privenix.teacher.app.EventBusViewModel
import com.privenix.teacher.base.BaseFragment
import com.privenix.teacher.data.IUserRepository
import com.privenix.teacher.domain.RealGift
import com.privenix.teacher.domain.TaskDetails
import com.privenix.teacher.eval.R
import com.privenix.teacher.eval.page.eval.component.record.AudioRecorder
import com.privenix.teacher.eval.page.eval.widget.CanvasView
import com.privenix.teacher.eval.page.eval.widget.ProgressIndicator
import com.privenix.teacher.util.formatSimpleTime

import hx.infrastructure.android.app.AppInfoProvider
import hx.infrastructure.android.graphics.clickFeedback
import hx.infrastructure.android.graphics.ovalColorDrawable
import hx.infrastructure.android.graphics.roundColorDrawable
import hx.infrastructure.collection.DataResult
import hx.infrastructure.facility.LogService

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.viewModel

/**
 * Registered with ARouter under this path, so it is opened by route rather than constructed
 * directly.
 */
@Route(path = "/eval/eval")
class EvaluationFragment : BaseFragment() {
    /**
     * Assigned only in onCreateView when the argument is present. Every setup method that runs
     * after onViewCreated reads it, and reading it before assignment throws.
     */
    internal lateinit var taskDetails: TaskDetails
    /**
     * Set when a demo is closed too quickly while not recording. While it is true, opening a demo
     * does not mark a begin, and the next uiStartRecord shows the demo panel again and clears the
     * flag.
     */
    private var reshowDemo: Boolean = false

    /**
     * Created in onAttach, so it exists before any view callback, onPause or onDestroy touches it,
     * even when the page is closing for lack of permission.
     */
    internal lateinit var audioRecorder: AudioRecorder
    internal val viewModel: EvaluationViewModel by viewModel()
    internal val logService: LogService by inject()
    internal lateinit var eventBus: EventBusViewModel
    /**
     * UI mirror of the recorder state. Only uiStartRecord and uiStopRecord flip it, in response to
     * recorder signals, so it stays unchanged during the instant between a tap and the recorder's
     * reply.
     */
    internal var uiRecording = false
    /**
     * Timer coroutine that updates the elapsed time during recording. It is cancelled on stop, and
     * also before a replacement is started, so at most one runs at a time.
     */
    private var progressJob: Job? = null


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A missing microphone permission schedules the close but does not stop attach, so the
        // recorder below is still created and the later lifecycle calls on it stay valid.
        if (!checkPermission()) {
            // Closed once the transaction adding this page has run; closing inside it would throw.
            Handler(Looper.getMainLooper()).post { router.close() }
            (activity ?: this.context)?.toastAction("权限不足")
        }
        // Scoped to the activity, so other screens in the same activity get this same
        // EventBusViewModel instance.
        eventBus = ViewModelProviders.of(activity!!).get(EventBusViewModel::class.java)

        // The local delegates resolve from Koin the first time they are read, here immediately.
        val appInfoProvider: AppInfoProvider by inject()
        val path = appInfoProvider.storagePath()
        // 录音器状态变化时同步界面
        val sigCallback = Handler.Callback { msg ->
            when (msg.what) {
                // The two recorder states map straight onto the UI toggles, and any other signal
                // goes to SigCallback with this fragment.
                AudioRecorder.SIG_RECORDING -> uiStartRecord()
                AudioRecorder.SIG_IDLE -> uiStopRecord()
                else -> SigCallback(this).handleMessage(msg)
            }
            // Returning true marks every message as handled by this callback.
            true
        }
        val userRepository: IUserRepository by inject()
        // The noise reduction setting is read once, at attach, so a change only applies the next
        // time the page opens.
        audioRecorder = AudioRecorder(path, sigCallback, userRepository.isNoiseReductionEnabled)
    }

    /**
     * Runtime permissions exist only from API 23. Below that the permission is granted at install,
     * so the method returns true. context is non-null here because it is called after
     * super.onAttach.
     */
    private fun checkPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The screen needs the task passed as a serializable argument. When it is missing, the
        // page closes once the transaction adding it has run, and taskDetails is left
        // uninitialised. The layout is still inflated so the fragment can finish its lifecycle,
        // and onViewCreated sets none of it up.
        val inputDetails = arguments?.getSerializable("taskDetails") as? TaskDetails
        // The as? cast means an argument of the wrong type is treated the same as a missing one.
        if (inputDetails == null) {
            Handler(Looper.getMainLooper()).post { router.close() }
            (activity ?: this.context)?.toastAction("参数有误")
        } else {
            // The view model gets the task before onViewCreated starts observing it.
            viewModel.init(inputDetails)
            taskDetails = inputDetails
        }
        return inflater.inflate(R.layout.fragment_evaluation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without the task argument the page is already closing, so nothing is set up.
        if (!::taskDetails.isInitialized) return
        renderViews()
        listenViews()
        observeViewModel()
        tryShowUserPostscript()
    }

    override fun onResume() {
        super.onResume()
        // The drawing is repainted each time the page returns to the foreground.
        requireView().findViewById<CanvasView>(R.id.canvasView).redraw()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the foreground idles the recorder, so no audio is captured while the page is
        // hidden.
        audioRecorder.idle()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Released in onDestroy rather than onDestroyView, matching its creation in onAttach, so
        // it lives as long as the fragment.
        audioRecorder.release()
    }

    /**
     * Three choices are offered. The neutral button restarts the evaluation without leaving, the
     * positive button closes the page, and the negative button only dismisses the dialog.
     */
    override fun onBackPressed() {
        AlertDialog.Builder(activity!!)
                .setTitle("提示")
                .setMessage("确定要放弃本次点评？")
                .setNeutralButton("重新点评") { _, _ ->
                    for (i in audioRecorder.beginEndPairs.indices) {
                        // The index range is computed once, before the loop, so undo runs once per
                        // segment that existed when the button was tapped. With 3 segments it pops
                        // 3 times. undo ignores calls while recording, so nothing is removed in
                        // that state.
                        undo()
                    }
                    // 因为重新点评，所以强制隐藏动画
                    val flGif = requireView().findViewById<FrameLayout>(R.id.flGif)
                    flGif.visibility = View.GONE
                    // Gifts and demo marks are cleared in the view model, and the open demo is
                    // closed in its adapter, so the next demo starts fresh.
                    viewModel.clearGiftAndDemo()
                    (requireView().findViewById<RecyclerView>(R.id.rvDemos).adapter as? DemoAdapter)?.closeDemo()
                }
                .setPositiveButton("确定") { _, _ ->
                    router.close()
                }
                .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
                .create().apply {
                    // AlertDialog creates its buttons only when shown, so getButton would return
                    // null before show() and the colours must be applied afterwards.
                    show()
                    val alertDialogPositive = ResourcesCompat.getColor(context.resources, hx.infrastructure.R.color.alert_dialog_positive, null)
                    val alertDialogNegative = ResourcesCompat.getColor(context.resources, hx.infrastructure.R.color.black3, null)
                    getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(alertDialogPositive)
                    getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(alertDialogNegative)
                    getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(alertDialogNegative)
                }
    }

    private fun renderViews() {
        run {
            val root = requireView().findViewById<ConstraintLayout>(R.id.rootContent)
            // The 8dp radius is converted to pixels with the display density, for example 8dp
            // becomes 24px at density 3.
            root.background = roundColorDrawable(Color.WHITE, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics), 0f, 0f)
        }
        run {
            val content = requireView().findViewById<ConstraintLayout>(R.id.actionbar)
            content.background = roundColorDrawable(Color.WHITE, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics), 0f, 0f)
        }
        run {
            val top = requireView().findViewById<View>(R.id.vDot)
            top.background = ovalColorDrawable(Color.RED)
        }
        run {
            requireView().findViewById<Button>(R.id.btnRecord).apply {
                // This oval background is replaced in listenViews by the inset rounded one,
                // because listenViews runs after renderViews.
                background = ovalColorDrawable(ResourcesCompat.getColor(resources, R.color.blue, null)).clickFeedback(requireContext())
            }
        }
        run {
            val icon = requireView().findViewById<ImageButton>(R.id.btnUndo)
            val img = resources.getDrawable(R.mipmap.ic_undo, null)

            // The local mipmap drawable is loaded through Glide at IMMEDIATE priority, so the icon
            // appears without waiting behind other image requests.
            Glide.with(icon).load(img).apply(RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .priority(Priority.IMMEDIATE)
            ).into(requireView().findViewById(R.id.btnUndo) as ImageButton)
        }
        run {
            val icon = requireView().findViewById<ImageButton>(R.id.btnComplete)
            val img = resources.getDrawable(R.mipmap.ic_complete, null)

            Glide.with(icon).load(img).apply(RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .priority(Priority.IMMEDIATE)
            ).into(requireView().findViewById(R.id.btnComplete) as ImageButton)
        }
    }

    private fun listenViews() {
        run {
            // Shows the student's user name from the task.
            val tvName = requireView().findViewById<TextView>(R.id.tvName)
            tvName.text = taskDetails.user.userName
        }
        run {
            // Slides the whole fragment root, not only the action bar. If it is translated, it
            // returns to 0 and the bar turns white. Otherwise it moves down by the root height
            // minus the bar height, so only the bar stays on screen and turns blue. With a 1600px
            // root and a 120px bar, translationY becomes 1480.
            val toggleActionBar = {
                requireView().apply {
                    if (translationY != 0f) {
                        animate().translationY(0f).setInterpolator(DecelerateInterpolator()).start()
                        val content = requireView().findViewById<ConstraintLayout>(R.id.actionbar)
                        content.background = roundColorDrawable(Color.WHITE, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics),
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics), 0f, 0f)
                    } else {
                        animate().translationY((height - requireView().findViewById<ConstraintLayout>(R.id.actionbar).height).toFloat()).setInterpolator(DecelerateInterpolator()).start()
                        val blue = ResourcesCompat.getColor(resources, R.color.blue, null)
                        val content = requireView().findViewById<ConstraintLayout>(R.id.actionbar)
                        content.background = roundColorDrawable(blue, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics),
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics), 0f, 0f)
                    }
                }
            }
            requireView().findViewById<View>(R.id.actionbar).setOnClickListener { toggleActionBar() }

            // 解决rvGiftSelected区域不可触摸的问题
            // 解决方案为监听ACTION_UP事件，检查是否有child view，如果没有，则切换actionbar显示与隐藏
            requireView().findViewById<RecyclerView>(R.id.rvGiftSelected).setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    val rvGiftSelected = requireView().findViewById<RecyclerView>(R.id.rvGiftSelected)
                    // Taps count only when no selected gift is shown. With children present,
                    // touches are left to the gift items.
                    if (rvGiftSelected.childCount == 0) {
                        requireView().findViewById<View>(R.id.actionbar).callOnClick()
                    }
                }
                // Returning false leaves the event unconsumed, so the RecyclerView and its
                // children still handle it.
                return@setOnTouchListener false
            }
        }
        requireView().findViewById<Button>(R.id.btnRecord).setOnClickListener {
            // Recording is refused until the view model reports the task content loaded.
            if (!viewModel.isContentInitialized()) {
                (activity ?: this.context)?.toastAction("作业未加载完成")
                return@setOnClickListener
            }
            // length is in milliseconds, since it is added to elapsed milliseconds in
            // scheduleUpdateTime, so 300000 is the 300 seconds in the message. The check runs
            // before the pause branch, so it also applies to a tap while recording.
            if (audioRecorder.length >= 300000) {
                (activity ?: this.context)?.toastAction("录音已达最大时长(300秒)", true)
                return@setOnClickListener
            }
            // The tap only asks the recorder to change state. The button text, colour and
            // uiRecording change when the recorder's signal arrives.
            if (uiRecording) {
                audioRecorder.idle()
            } else {
                audioRecorder.record()
            }
        }
        requireView().findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            // While recording, close only pauses. Once stopped, any recorded audio triggers the
            // discard dialog, and with nothing recorded the page closes at once.
            if (uiRecording) {
                audioRecorder.idle()
            } else {
                if (audioRecorder.length > 0) {
                    onBackPressed()
                } else {
                    router.close()
                }
            }
        }
        requireView().findViewById<ImageButton>(R.id.btnUndo).setOnClickListener(undoClickListener())
        requireView().findViewById<CheckedTextView>(R.id.btnRecommend).setOnClickListener {
            // Toggles the checked state and switches the text to white when checked and black
            // otherwise, then passes the new state to the view model.
            requireView().findViewById<CheckedTextView>(R.id.btnRecommend).let {
                it.isChecked = !it.isChecked
                if (it.isChecked) {
                    it.setTextColor(ResourcesCompat.getColor(resources, R.color.white, null))
                } else {
                    it.setTextColor(ResourcesCompat.getColor(resources, R.color.black, null))
                }
            }
            viewModel.setIsRecommended(requireView().findViewById<CheckedTextView>(R.id.btnRecommend).isChecked)
        }
        requireView().findViewById<ImageButton>(R.id.btnComplete).setOnClickListener(completeClickListener())
        requireView().findViewById<Button>(R.id.btnPreview).setOnClickListener(previewClickListener())


        (requireView().findViewById(R.id.btnGood) as TextView).apply {
            // The initial look has the good button green and the bad button gray.
            text = "好"
        }.background = roundColorDrawable(
                ResourcesCompat.getColor(resources, R.color.green, null),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics))
        (requireView().findViewById(R.id.btnBad) as TextView).apply {
            text = "差"
        }.background = roundColorDrawable(
                Color.GRAY,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics))
        requireView().findViewById<View>(R.id.btnGood).setOnClickListener {
            // Passes 1 to the canvas and highlights the good button, greying the other. The bad
            // button below passes 0 and turns itself red.
            requireView().findViewById<CanvasView>(R.id.canvasView).setColor(1)
            requireView().findViewById<View>(R.id.btnGood).background = roundColorDrawable(
                    ResourcesCompat.getColor(resources, R.color.green, null),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics))
            requireView().findViewById<View>(R.id.btnBad).background = roundColorDrawable(
                    Color.GRAY,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics))
        }
        requireView().findViewById<View>(R.id.btnBad).setOnClickListener {
            requireView().findViewById<CanvasView>(R.id.canvasView).setColor(0)
            requireView().findViewById<View>(R.id.btnGood).background = roundColorDrawable(
                    Color.GRAY,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics))
            requireView().findViewById<View>(R.id.btnBad).background = roundColorDrawable(
                    Color.RED,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics))
        }

        // Inset by 4dp at the top and bottom. uiStartRecord rebuilds the same shape in red and
        // uiStopRecord rebuilds it in blue, so the three must stay in step.
        requireView().findViewById<Button>(R.id.btnRecord).background = InsetDrawable(
                roundColorDrawable(
                        ResourcesCompat.getColor(resources, R.color.blue, null),
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics)
                ),
                0,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics).toInt(),
                0,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics).toInt()
        ).clickFeedback(requireContext())
    }

    private fun undoClickListener() = View.OnClickListener {
        undo()
    }

    private fun completeClickListener() = View.OnClickListener {
        if (uiRecording) {
            // The recorder is idled first so an active segment ends before the submit or preview
            // handler runs.
            audioRecorder.idle()
        }
        SubmitClickListener(this).onClick(it)
    }

    private fun previewClickListener() = View.OnClickListener {
        if (uiRecording) {
            audioRecorder.idle()
        }
        PreviewClickListener(this).onClick(it)
    }

    private fun giftsToSelectObserver() = Observer<DataResult<List<RealGift>>> { result ->
        val gifts = (result as? DataResult.Success)?.data ?: return@Observer
        requireView().findViewById<RecyclerView>(R.id.rvGifts).apply {
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        }.adapter = GiftToSelectAdapter { gift -> viewModel.selectGift(gift) }.apply {
            data = gifts
        }
    }

    private fun observeViewModel() {
        run {
            // Without demo entries the demo list is never given an adapter. The first lambda opens
            // a demo and the second handles closing it.
            val giftIds = taskDetails.currentTask.gifUrl ?: return@run
            if (!giftIds.isNullOrEmpty()) {
                requireView().findViewById<RecyclerView>(R.id.rvDemos).apply {
                    layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
                }.adapter = DemoAdapter({ gif ->
                    Glide.with(this).asGif()
                            .load("https://cdn.example" + gif.url)
                            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
                            .into(requireView().findViewById(R.id.imgGif) as ImageView)
                    val flGif = requireView().findViewById<FrameLayout>(R.id.flGif)
                    flGif.visibility = View.VISIBLE
                    // A reshown demo does not mark a new begin, so the view model records the word
                    // only on a fresh open. Opening while paused also reminds the teacher to start
                    // recording.
                    if (!reshowDemo) {
                        viewModel.markBegin(gif.word)
                        // 没有开始录音时提示
                        if (!uiRecording) {
                            Toast.makeText(requireActivity(), "别忘了点击录音按钮开始点评哦", Toast.LENGTH_LONG).show()
                        }
                    }
                }, {
                    // When the close comes too soon after opening, the demo stays marked open. If
                    // paused, the panel hides and is reshown at the next recording start. If
                    // recording, it stays visible with a warning. The Boolean goes back to
                    // DemoAdapter, and true comes only after markEnd.
                    if (viewModel.isDemoBtnOptTooRapid(audioRecorder.beginEndPairs, audioRecorder.currentBegin, !uiRecording)) {
                        if (!uiRecording) {
                            val flGif = requireView().findViewById<FrameLayout>(R.id.flGif)
                            flGif.visibility = View.GONE
                            reshowDemo = true
                        } else {
                            Toast.makeText(requireActivity(), "请保持完整范字播放，否则影响学生观看", Toast.LENGTH_LONG).show()
                        }
                        false
                    } else {
                        val flGif = requireView().findViewById<FrameLayout>(R.id.flGif)
                        flGif.visibility = View.GONE
                        viewModel.markEnd()
                        true
                    }
                }).apply {
                    data = giftIds
                }
            }
        }


        // Observed with the fragment as lifecycle owner.
        viewModel.getLiveGiftsToSelect().observe(this, giftsToSelectObserver())

        run {
            requireView().findViewById<RecyclerView>(R.id.rvGiftSelected).apply {
                layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false).apply {
                    // Prefetch is off for the selected-gift strip.
                    isItemPrefetchEnabled = false
                }
            }.adapter = GiftSelectedAdapter {
                viewModel.removeGift(it)
            }
            viewModel.liveGiftsSelected.observe(this, Observer { currentGifts ->
                currentGifts ?: return@Observer
                (requireView().findViewById<RecyclerView>(R.id.rvGiftSelected).adapter as? GiftSelectedAdapter)?.apply {
                    // Each update replaces the whole list, then scrolls to the first item.
                    data = currentGifts
                }
                requireView().findViewById<RecyclerView>(R.id.rvGiftSelected).scrollToPosition(0)
            })
        }
        run {
            viewModel.liveTaskHints.observe(this, Observer {
                // A non-null hint list gets a new adapter each time, and null hides the list. It
                // is made visible again by uiStopRecord, not here.
                if (it != null) {
                    with(requireView().findViewById<RecyclerView>(R.id.rvHints)) {
                        layoutManager = LinearLayoutManager(requireActivity())
                        this.adapter = HintAdapter(it)
                    }
                } else {
                    requireView().findViewById<RecyclerView>(R.id.rvHints).visibility = View.INVISIBLE
                }
            })
        }
        // 监听单板提示
        run {
            viewModel.liveTaskHints.observe(this, Observer {
                if (it != null) {
                    with(requireView().findViewById<RecyclerView>(R.id.rvHints)) {
                        layoutManager = LinearLayoutManager(requireActivity())
                        this.adapter = HintAdapter(it)
                    }
                } else {
                    requireView().findViewById<RecyclerView>(R.id.rvHints).visibility = View.INVISIBLE
                }
            })
        }
        run {
            val resizedPhotoUrl = taskDetails.currentTask.resizedPhotoUrl
            val photoUrl = taskDetails.currentTask.photoUrl ?: ""
            // Every content load goes through one LoadContentImage built with this fragment.
            val setContent = { url: String ->
                LoadContentImage(this)(url)
            }
            // With no resized picture, the original is used directly. Otherwise the teacher
            // chooses between the two pictures, and cancelling the dialog falls back to the
            // original. Each path calls setContent exactly once; the content is ready once its image arrives.
            if (TextUtils.isEmpty(resizedPhotoUrl)) {
                setContent(photoUrl)
            } else {
                // A dialog shows the original and resized pictures side by side, and each button
                // loads its choice before dismissing.
                Dialog(context!!, R.style.Theme_MaterialComponents_Dialog_Alert).apply {
                    setContentView(R.layout.dialog_promote_resized_pic)
                    findViewById<ImageView>(R.id.imgOrigin).apply {
                        Glide.with(this).load(photoUrl).fitCenter().into(this)
                    }
                    findViewById<ImageView>(R.id.imgResized).apply {
                        Glide.with(this).load(resizedPhotoUrl).fitCenter().into(this)
                    }
                    findViewById<Button>(R.id.button1).setOnClickListener {
                        setContent(photoUrl)
                        dismiss()
                    }
                    findViewById<Button>(R.id.button2).setOnClickListener {
                        // The view model is told about the resized choice before its image is
                        // requested.
                        viewModel.useResizedPicture()
                        // Non-null here, because TextUtils.isEmpty is true for null and this
                        // branch runs only when it is false.
                        setContent(resizedPhotoUrl!!)
                        dismiss()
                    }
                    // Touching outside cancels, which goes through the cancel listener and loads
                    // the original.
                    setCanceledOnTouchOutside(true)
                    setOnCancelListener {
                        setContent(photoUrl)
                        dismiss()
                    }
                    show()
                }
            }
        }
    }

    private fun tryShowUserPostscript() {
        if (taskDetails.currentTask.postscript == null) {
            return
        }
        // The safe-call chain yields null for a null postscript and true for a blank one, and !=
        // false returns in both cases, so only non-blank text continues.
        if (taskDetails.currentTask.postscript?.trim()?.isEmpty() != false) {
            return
        }
        fun showPostscriptDialog() {
            AlertDialog.Builder(requireActivity())
                    .setTitle("学生提问")
                    .setMessage(taskDetails.currentTask.postscript)
                    .setPositiveButton("好的") { d, _ -> d.dismiss() }
                    .create().apply {
                        show()
                        val alertDialogPositive = ResourcesCompat.getColor(context.resources, hx.infrastructure.R.color.alert_dialog_positive, null)
                        val alertDialogNegative = ResourcesCompat.getColor(context.resources, hx.infrastructure.R.color.black3, null)
                        getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(alertDialogPositive)
                        getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(alertDialogNegative)
                        getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(alertDialogNegative)
                    }
        }
        // The question is shown once on entry, and the badge below reopens it on every tap.
        showPostscriptDialog()
        requireView().findViewById<TextView>(R.id.tvPostscript).let {
            it.visibility = View.VISIBLE
            it.background = roundColorDrawable(
                    ResourcesCompat.getColor(resources, R.color.blue, null),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics))
            it.setOnClickListener { showPostscriptDialog() }
        }
    }

    internal fun uiStartRecord() {
        // Repeated recording signals are ignored, so the timer and the UI are set up once per
        // start.
        if (uiRecording) {
            return
        }
        // The screen is kept on only while recording, and uiStopRecord clears the flag.
        requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (reshowDemo) {
            val flGif = requireView().findViewById<FrameLayout>(R.id.flGif)
            flGif.visibility = View.VISIBLE
            reshowDemo = false
        }
        requireView().findViewById<TextView>(R.id.tvStatus).text = "正在录音..."
        // Hints are hidden while recording and shown again on stop.
        requireView().findViewById<RecyclerView>(R.id.rvHints).visibility = View.INVISIBLE
        requireView().findViewById<Button>(R.id.btnRecord).apply {
            text = "暂停"
        }.background = InsetDrawable(
                roundColorDrawable(
                        ResourcesCompat.getColor(resources, R.color.red, null),
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics)
                ),
                0,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics).toInt(),
                0,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics).toInt()
        ).clickFeedback(requireContext())
        // Drawing on the canvas is allowed only while recording.
        requireView().findViewById<CanvasView>(R.id.canvasView).setEnableDrawing(true)
        scheduleUpdateTime()
        // Set last, after the UI is switched, so the early return above stays accurate.
        uiRecording = true
    }

    internal fun uiStopRecord() {
        // Mirrors uiStartRecord, and a second idle signal does nothing.
        if (!uiRecording) {
            return
        }
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        requireView().findViewById<TextView>(R.id.tvStatus).text = "暂停"
        requireView().findViewById<RecyclerView>(R.id.rvHints).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.btnRecord).apply {
            text = "录音"
        }.background = InsetDrawable(
                roundColorDrawable(
                        ResourcesCompat.getColor(resources, R.color.blue, null),
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics)
                ),
                0,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics).toInt(),
                0,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics).toInt()
        ).clickFeedback(requireContext())
        requireView().findViewById<CanvasView>(R.id.canvasView).setEnableDrawing(false)
        // Slices are redrawn from beginEndPairs, and the time text shows the recorder's total
        // length, replacing the timer's estimate.
        drawTimeSlices()
        requireView().findViewById<TextView>(R.id.tvRecordIndicator).text = formatSimpleTime(audioRecorder.length)
        // Stops the 250ms updates. The progress view keeps its last value until slices replace it.
        progressJob?.cancel()
        uiRecording = false
    }

    internal fun undo() {
        // Undo is ignored while recording, so only completed segments can be removed.
        if (uiRecording) {
            return
        }
        // removeLastRecord yields the removed segment's duration, or null when there is none, in
        // which case nothing changes. That duration selects the canvas paths and gift to remove.
        audioRecorder.removeLastRecord()?.let { lastDuration ->
            requireView().findViewById<CanvasView>(R.id.canvasView).erasePathsByDuration(lastDuration)
            viewModel.undoGift(lastDuration)
            drawTimeSlices()
            requireView().findViewById<TextView>(R.id.tvRecordIndicator).text = formatSimpleTime(audioRecorder.length)
        }
    }

    private fun scheduleUpdateTime() {
        // Snapshots the recorded length and the start time, so the display is prior length plus
        // elapsed time, independent of the recorder. With 12000ms recorded and 3500ms elapsed, the
        // text shows 15500ms and the progress view gets 3500.
        val beginLength = audioRecorder.length
        val beginTime = System.currentTimeMillis()
        progressJob?.cancel()
        progressJob = launch {
            // The first update comes after 250ms. The loop never ends by itself, so cancelling
            // progressJob is the only way to stop it.
            delay(250L)
            while (true) {
                val current = System.currentTimeMillis() - beginTime
                requireView().findViewById<TextView>(R.id.tvRecordIndicator).text = formatSimpleTime(beginLength + current)
                requireView().findViewById<ProgressIndicator>(R.id.progressIndicator).updateProgress(current)
                delay(250L)
            }
        }
    }

    /**
     * Each segment becomes its duration, end minus begin. Pairs (0,4000) and (6000,9000) become
     * [4000,3000].
     */
    private fun drawTimeSlices() =
            requireView().findViewById<ProgressIndicator>(R.id.progressIndicator).setSuffixSlice(
                    audioRecorder.beginEndPairs.map { it.second - it.first }.toList())

    // 在主线程显示 Toast
    private fun Context.toastAction(message: String, long: Boolean = false) {
        val show = { Toast.makeText(this, message, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show() }
        // Shows immediately on the main thread, and from any other thread posts to the main
        // looper, where Toast must run. long picks LENGTH_LONG over LENGTH_SHORT.
        if (Thread.currentThread() == mainLooper.thread) {
            show()
        } else {
            Handler(mainLooper).post { show() }
        }
    }
}
