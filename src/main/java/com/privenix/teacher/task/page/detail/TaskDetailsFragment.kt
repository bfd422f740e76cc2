/*
 * Shows one submitted task and lets the teacher evaluate, skip, ignore or recommend it, or move on
 * to the next task. onAttach reads every input from the arguments Bundle and starts the view model
 * load before any view exists. onViewCreated wires the buttons that need no data, then observes
 * liveTaskDetails, and each emission redraws the user, the previous task, the current task and the
 * buttons that fit its evaluated state. Behaviour branches on WhichAppFacade: the reviewer
 * variants add a skip flow, a lesson label and image detection events over LiveEventBus, while the
 * origin variant goes straight to evaluation. An EventBusViewModel scoped to the activity brings
 * next-task requests in and sends task-changed notices out.
 */
package com.privenix.teacher.task.page.detail

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.privenix._teacher.WhichAppFacade
import com.privenix.teacher.app.AppType
import com.privenix.teacher.app.DetectBitmapEvent
import com.privenix.teacher.app.EventBusViewModel
import com.privenix.teacher.app.MismatchEvent
import com.privenix.teacher.base.BaseFragment
import com.privenix.teacher.domain.ClassroomFilter
import com.privenix.teacher.domain.DateFilter
import com.privenix.teacher.domain.ListTask
import com.privenix.teacher.domain.OrderFilter
import com.privenix.teacher.domain.ReviewInfo
import com.privenix.teacher.domain.TaskDetails
import com.privenix.teacher.domain.UserTypeFilter
import com.privenix.teacher.net.ApiException
import com.privenix.teacher.task.R
import hx.infrastructure.android.lifecycle.LiveEventBus
import hx.infrastructure.android.lifecycle.LiveObserveBlock
import hx.infrastructure.collection.ActionState
import hx.infrastructure.collection.DataResult
import hx.infrastructure.util.getFormattedElapsedTime
import kotlinx.android.synthetic.main.fragment_task_detail.*
import kotlinx.coroutines.launch
import org.koin.android.viewmodel.ext.android.viewModel
import timber.log.Timber

/**
 * Registered under this path so the router can open the screen by path; all of its inputs come
 * through the arguments Bundle.
 */
@Route(path = "/task/details")
class TaskDetailsFragment : BaseFragment() {
    /**
     * Resolved lazily through Koin on first access, which is onAttach; it also holds the current
     * task id used by the mismatch check and the ignore dialog.
     */
    private val viewModel: TaskDetailsViewModel by viewModel()

    /**
     * Whether the list that opened this screen shows evaluated tasks; it is compared with the
     * task's own evaluated flag to pick which controls appear.
     */
    private var viewEvaluated = false
    /**
     * Read once from the arguments; when true, the recommend button only shows its done label and
     * gets no click listener.
     */
    private var currentTaskRecommended = false

    /**
     * Assigned at the end of onAttach and first read in observeViewModel, so the view callbacks
     * can rely on it being set.
     */
    private lateinit var eventBus: EventBusViewModel

    /**
     * super.onAttach runs first, then the block reads the arguments; the !! makes attach fail if
     * the screen is opened without arguments, and a missing key reads as Bundle's default, so a
     * missing taskId loads task 0.
     */
    override fun onAttach(context: Context) = super.onAttach(context).also {
        val arguments = arguments!!
        viewEvaluated = arguments.getBoolean("evaluated")

        // The reviewer-go variant needs the user, course and homework ids besides the task id; any
        // other variant outside these branches gets only a toast and no load.
        when (WhichAppFacade.appType) {
            AppType.ORIGIN, AppType.REVIEWER -> {
                viewModel.refresh(arguments.getLong("taskId"))
            }
            AppType.REVIEWER_GO -> {
                viewModel.reviewerRefresh(
                    arguments.getLong("taskId"),
                    arguments.getLong("userId"),
                    arguments.getLong("courseId"),
                    arguments.getLong("homeworkId")
                )
            }
            else -> toast("Oops")
        }

        // Called after refresh or reviewerRefresh has been issued, so the filters, audio time,
        // audio URL and evaluation time reach the view model after the load starts.
        viewModel.init(
            OrderFilter(arguments.getInt("taskOrder")),
            UserTypeFilter.Cont.fromNonNullInt(arguments.getInt("isVip")),
            DateFilter(arguments.getInt("isToday")),
            ClassroomFilter.fromNonNullLong(arguments.getLong("classroomId")),
            arguments.getLong("audioTime"),
            arguments.getString("audioUrl"),
            arguments.getLong("evaluationTime")
        )

        currentTaskRecommended = arguments.getBoolean("recommend")

        // Taken from the activity rather than the fragment, so other screens of the same activity
        // share this instance.
        eventBus = ViewModelProviders.of(requireActivity()).get(EventBusViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_task_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both steps touch synthetic view references, which resolve only once the view exists, so
        // they run here and not in onAttach.
        setupViews()
        observeViewModel()

        if (WhichAppFacade.isReviewerApp()) {
            // Events for a task id other than the current one are dropped, since the view model
            // may have moved on after detection started; a matching event offers to block the
            // task, and the positive button calls skip.
            LiveEventBus.with(MismatchEvent::class.java).observe(this) { event ->
                if (event.taskId != viewModel.currentTaskId) {
                    Timber.w("课程与作业不匹配，但是作业已经切换（taskId 不相同）。")
                    return@observe
                }

                val dialog = AlertDialog
                    .Builder(requireActivity())
                    .setTitle("AI作业检测")
                    .setMessage("未检测与当前课节相符的内容，是否屏蔽当前作业？")
                    .setPositiveButton("屏蔽作业") { _, _ ->
                        viewModel.skip()
                    }
                    .setNegativeButton("取消") { di, _ ->
                        di.dismiss()
                    }
                    .create()

                dialog.show()

                // Colors are set after show because getButton returns the buttons only once the
                // dialog is shown; the null-safe calls also cover the neutral button, which this
                // dialog does not have.
                val positive = ResourcesCompat.getColor(dialog.context.resources, hx.infrastructure.R.color.alert_dialog_positive, null)
                val negative = ResourcesCompat.getColor(dialog.context.resources, hx.infrastructure.R.color.black3, null)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(positive)
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(negative)
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(negative)
            }
        }
    }

    /**
     * Sends a cancel event so any detection started for this screen's image is dropped when the
     * fragment goes away; only reviewer variants start detection, so only they cancel.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (WhichAppFacade.isReviewerApp()) {
            LiveEventBus.with(DetectBitmapEvent::class.java).emitEvent(DetectBitmapEvent.Companion.CancelEvent)
        }
    }

    /**
     * Wires the controls that do not depend on loaded data; back, next and ignore behave alike in
     * every variant, while the skip flow exists only in reviewer ones.
     */
    private fun setupViews() {
        btnBack.setOnClickListener {
            activity?.onBackPressed()
        }

        btnNext.setOnClickListener {
            viewModel.next()
        }

        btnIgnore.setOnClickListener {
            showIgnoreDialog()
        }

        if (WhichAppFacade.isReviewerApp()) {
            // The data observer only fills these blocks or hides them and never calls visible, so
            // in reviewer variants they stay hidden.
            previousBlock1.gone()
            previousBlock2.gone()
            btnSkip.visibility = View.VISIBLE
            btnSkip.setOnClickListener {
                val dialog = AlertDialog
                    .Builder(activity!!)
                    .setTitle("确认屏蔽？")
                    .setMessage("此作业将被归类为非规划点评作业。")
                    .setPositiveButton("屏蔽") { _, _ -> viewModel.skip() }
                    .setNegativeButton("取消") { d, _ -> d.dismiss() }
                    .create()

                dialog.show()

                val positive = ResourcesCompat.getColor(dialog.context.resources, hx.infrastructure.R.color.alert_dialog_positive, null)
                val negative = ResourcesCompat.getColor(dialog.context.resources, hx.infrastructure.R.color.black3, null)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(positive)
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(negative)
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(negative)
            }

            // Skips started on this screen report through liveSkipAction: success moves on to the
            // next task, while failure keeps the current one and shows the error message.
            viewModel.liveSkipAction.observe(this) {
                when (it) {
                    is ActionState.Loading -> {
                        router.showLoading()
                    }
                    is ActionState.Failure -> {
                        router.dismissLoading()
                        toast("屏蔽失败：${it.throwable.message}")
                    }
                    is ActionState.Success -> {
                        router.dismissLoading()
                        toast("屏蔽成功")
                        viewModel.next()
                    }
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun observeViewModel() {
        val liveObserver = LiveObserveBlock(this)

        // A failure shows the evaluation block and a message, then returns before any field is
        // drawn, so the views keep whatever the previous task left in them.
        viewModel.liveTaskDetails.observe(liveObserver.lifecycleOwner, Observer { result ->
            if (result is DataResult.Failure) {
                blockEvaluation.visible()
                val throwable = result.throwable
                when (throwable) {
                    is ApiException -> {
                        // ApiException code 40013 also opens the ignore dialog for the current
                        // task; every other failure only shows its message.
                        if (throwable.code == 40013) {
                            toast("对应课程已经删除，忽略此作业", true)
                            showIgnoreDialog()
                        } else {
                            toast("数据解析异常：${throwable.message}", true)
                        }
                    }
                    else -> toast("数据解析异常：${throwable.message}", true)
                }
                return@Observer
            }

            // Past the failure branch, the result is cast straight to Success with no further
            // check.
            result as DataResult.Success
            val data = result.data

            val user = data.user

            ivAvatar.let {
                Glide.with(it).load(user.avatarUrl).fitCenter().into(it)
            }
            tvVip.let {
                // Only an explicit false hides the tag; a null isVip shows it, also after a task
                // that hid it.
                if (user.isVip == false) {
                    it.gone()
                } else {
                    it.visible()
                }
            }

            tvUserName.text = user.userName
            tvWechatName.text = user.wechatName
            // A null city shows a fixed placeholder, while the other fields go through the string
            // template, where a null prints as the text null.
            tvUserInfo.text = "${user.city ?: "保密"} | ${user.grade} | ${user.classroomName} | ${user.salesMan}"

            tvKeepingDays.text = user.keepingDays.toString()
            tvSubmissionTimes.text = user.submissionTimes.toString()
            tvRecommendTimes.text = user.recommendTimes.toString()

            if (WhichAppFacade.isReviewerApp()) {
                tvCourseLabel.visible()
                tvCourseLabelLine.visible()
                // The label is set back to its prefix first, so each emission shows only the
                // current lesson name. The red span covers only the appended lesson name, from
                // start to the new length.
                tvCourseLabel.setText(R.string.task_detail_course_label)
                tvCourseLabel.append(
                    SpannedString(
                        SpannableStringBuilder().apply {
                            val span = ForegroundColorSpan(Color.RED)
                            val start = length
                            append(data.currentTask.lessonName)
                            setSpan(span, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        }
                    )
                )
            }

            val previousTask = data.previousTask
            val currentTask = data.currentTask

            // The previous-task blocks are hidden when there is no previous task or the current
            // one is already evaluated; otherwise only their contents are filled here.
            when {
                previousTask == null || currentTask.isEvaluated.toBoolean() -> {
                    previousBlock1.gone()
                    previousBlock2.gone()
                }
                else -> {
                    ivPreviousPhoto.let {
                        Glide.with(it).load(previousTask.photoUrl).fitCenter().into(it)
                    }
                    tvPreviousCourseName.text = "${previousTask.courseName}：${previousTask.lessonName}"
                    // The submit time is shown as elapsed time, and a null feedback falls back to
                    // fixed text.
                    tvPreviousPassingTime.text = getFormattedElapsedTime(previousTask.submitTime)
                    tvPreviousFeedback.text = previousTask.feedback ?: "无反馈"
                }
            }

            when {
                // The case is chosen by viewEvaluated and the task flag: both true shows the
                // review, feedback and recommend controls, and both false shows next and
                // evaluation; for example, an unevaluated task opened from the evaluated list
                // matches neither branch, so neither set appears.
                viewEvaluated && data.currentTask.isEvaluated.toBoolean() -> {
                    // realEvaluated is a separate check from toBoolean, and the review button
                    // needs it as well.
                    if (data.currentTask.isEvaluated.realEvaluated()) {
                        btnNavigateToWechat.visible()
                        btnNavigateToWechat.setOnClickListener {
                            try {
                                // getReviewInfo can throw IllegalStateException when data is
                                // incomplete; the catch turns that into a toast instead of a
                                // crash.
                                val reviewInfo = viewModel.getReviewInfo()

                                val bundle = Bundle()
                                bundle.putSerializable(ReviewInfo::class.java.simpleName, reviewInfo)
                                router.route("/eval/review", bundle)
                            } catch (e: IllegalStateException) {
                                toast("数据不完整，无法打开作业。\n${e.message}")
                            }
                        }
                    }

                    if (currentTask.feedback != null) {
                        feedbackBlock.visible()
                        tvFeedback.text = currentTask.feedback
                    }

                    // Recommend is offered in every variant except reviewer-go.
                    if (!WhichAppFacade.isReviewerGoApp()) {
                        btnRecommend.visible()
                        if (currentTaskRecommended) {
                            btnRecommend.text = "已推荐"
                        } else {
                            btnRecommend.setOnClickListener {
                                // launch is called on the fragment itself as a coroutine scope;
                                // the lambda passed to recommendTask marks the button done, stops
                                // further clicks and tells the list through the shared bus that a
                                // task changed.
                                launch {
                                    viewModel.recommendTask {
                                        btnRecommend.text = "已推荐"
                                        btnRecommend.isClickable = false
                                        eventBus.changeTask(ListTask.Changed(true))
                                    }
                                }
                            }
                        }
                    }
                }
                !viewEvaluated && !data.currentTask.isEvaluated.toBoolean() -> {
                    btnNext.visible()
                    blockEvaluation.visible()
                }
            }

            // The request builder is made first so reviewer variants can add a second listener
            // before into starts the load; the first listener toasts the failing URL, and both
            // return false so Glide still applies the result or error to the target.
            val builder = ivPhoto.let {
                Glide.with(it)
                    .load(currentTask.photoUrl)
                    .fitCenter()
                    .addListener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            toast("图片加载失败，地址：${currentTask.photoUrl}")
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            return false
                        }
                    })
            }
            if (WhichAppFacade.isReviewerApp()) {
                builder.addListener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean) = false

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // getSize calls back once the target knows its size, and the image is then
                        // sent for detection with that width and height, but only while the
                        // current task is not evaluated.
                        target?.getSize { width, height ->
                            if (!(data.currentTask.isEvaluated.toBoolean())) {
                                LiveEventBus.with(DetectBitmapEvent::class.java).emitEvent(
                                    DetectBitmapEvent(currentTask.gid, currentTask.photoUrl.orEmpty(), width, height, data.currentTask.lessonName.orEmpty())
                                )
                            }
                        }
                        return false
                    }
                })
            }
            // into starts the request, so every listener must be added before this call.
            builder.into(ivPhoto)

            tvTaskInfo.text = "${currentTask.courseName}：${currentTask.lessonName}\n" +
                    "提交时间：${getFormattedElapsedTime(currentTask.submitTime)}\n" +
                    "编号：${currentTask.gid}"

            // Set again on each emission, so the evaluate action always uses the most recently
            // loaded details.
            btnEvaluate.setOnClickListener {

                // Reviewer variants confirm the lesson match first, and then the positive button
                // evaluates while the negative one skips; the origin variant evaluates directly,
                // and any other variant does nothing.
                if (WhichAppFacade.isReviewerApp() || WhichAppFacade.isReviewerGoApp()) {
                    val dialog = AlertDialog
                        .Builder(requireActivity())
                        .setTitle("点评确认")
                        .setMessage("请确认本次作业与当前作业课节『${data.currentTask.lessonName}』后继续点评，不匹配请屏蔽转为普通作业。")
                        .setPositiveButton("匹配，继续点评") { _, _ ->
                            realEval(data)
                        }
                        .setNegativeButton("不匹配，直接屏蔽") { _, _ ->
                            viewModel.skip()
                        }
                        .create()

                    dialog.show()

                    val positive = ResourcesCompat.getColor(dialog.context.resources, hx.infrastructure.R.color.alert_dialog_positive, null)
                    val negative = ResourcesCompat.getColor(dialog.context.resources, hx.infrastructure.R.color.black3, null)
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(positive)
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(negative)
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(negative)
                } else if (WhichAppFacade.isOriginApp()) {
                    realEval(data)
                }
            }
        })

        // Next-task events from the shared bus advance the view model the same way the next button
        // does.
        eventBus.liveToNextEvent.observe(liveObserver.lifecycleOwner, Observer {
            viewModel.next()
        })
    }

    /**
     * Puts the whole TaskDetails into the bundle under one key, then opens the evaluation screen
     * for the origin variant or the reviewer screen for both reviewer variants; any other variant
     * opens nothing.
     */
    private fun realEval(details: TaskDetails) {
        if (WhichAppFacade.isOriginApp()) {
            val bundle = Bundle()
            bundle.putSerializable("taskDetails", details)
            router.route("/eval/eval", bundle)
        } else if (WhichAppFacade.isReviewerApp() || WhichAppFacade.isReviewerGoApp()) {
            val bundle = Bundle()
            bundle.putSerializable("taskDetails", details)
            router.route("/reviewer/reviewer", bundle)
        } else if (WhichAppFacade.isSpeakerApp()) {
        }
    }

    /**
     * Uses the view model's current task id at the moment of the call, so it acts on whichever
     * task is loaded; activity!! requires the fragment to be attached.
     */
    private fun showIgnoreDialog() {
        val dialogFragment = IgnoreTaskDialogFragment.newInstance(viewModel.currentTaskId)
        dialogFragment.show(activity!!.supportFragmentManager, null)
    }
}
