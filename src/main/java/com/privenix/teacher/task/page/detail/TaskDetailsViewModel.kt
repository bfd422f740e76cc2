/*
 * Loads one homework task's details for a teacher, lets the teacher step to the next task under
 * the current filters, skip it or recommend it, and builds the data for a review screen. init
 * stores the list filters and the audio length, URL and evaluation time. refresh or
 * reviewerRefresh then fetches the details, copies the fields needed for review into private
 * properties and posts the result to liveTaskDetails. getReviewInfo reads those properties, so it
 * needs init and a successful fetch first. next, skip and recommendTask all act on currentTaskId,
 * which each fetch updates.
 */
package com.privenix.teacher.task.page.detail

import com.privenix.teacher.base.BaseViewModel
import com.privenix.teacher.data.IUserRepository
import com.privenix.teacher.domain.CanvasPolygon
import com.privenix.teacher.domain.ClassroomFilter
import com.privenix.teacher.domain.DateFilter
import com.privenix.teacher.domain.DisplayGift
import com.privenix.teacher.domain.OrderFilter
import com.privenix.teacher.domain.ReviewInfo
import com.privenix.teacher.domain.TaskDetails
import com.privenix.teacher.domain.UserInfo
import com.privenix.teacher.domain.UserTypeFilter
import com.privenix.teacher.net.ApiException
import com.privenix.teacher.task.data.TaskRepository
import hx.infrastructure.android.app.ToastMaker
import hx.infrastructure.collection.ActionResult
import hx.infrastructure.collection.ActionState
import hx.infrastructure.collection.DataResult
import kotlinx.coroutines.launch
import org.koin.standalone.inject

class TaskDetailsViewModel : BaseViewModel() {

    private val userRepository: IUserRepository by inject()

    private val homeRepository: TaskRepository by inject()

    /**
     * Read lazily, and the !! throws on first access if the repository has no user at that point.
     */
    val user: UserInfo by lazy { userRepository.user!! }

    /**
     * Sent as the first argument of every repository call, so it is fixed for the life of this
     * ViewModel once first read.
     */
    private val token by lazy { user.key }

    private val toastMaker: ToastMaker by inject()

    val liveTaskDetails = VmLiveData<DataResult<TaskDetails>>()
    val liveSkipAction = VmLiveData<ActionState>()

    /**
     * The four filters can only be changed through init, and next sends them to the server to
     * choose which task comes after the current one.
     */
    var taskOrder: OrderFilter = OrderFilter.Cont.NEWEST_FIRST
        private set

    var taskVipFilter: UserTypeFilter = UserTypeFilter.Cont.ALL
        private set

    var taskTodayFilter: DateFilter = DateFilter.Cont.ALL
        private set

    var classroomId: ClassroomFilter = ClassroomFilter.ALL
        private set

    /**
     * The fields below are filled by init or by a successful fetch and read only by getReviewInfo;
     * until then they keep these empty defaults.
     */
    private var audioLength: Long = 0L
    private var audioUrl: String? = null
    private var teacherName: String? = null
    private var evaluationTime: Long = 0L
    private var childName: String? = null
    private var childAvatarUrl: String? = null
    private var childKeepingDays: Int = 0
    private var taskWord: String? = null
    private var drawInfo: List<CanvasPolygon>? = null
    private var gifts: List<DisplayGift>? = null
    private var taskUrl: String? = null
    private var gifInfo: String? = null
    private var gifUrls: List<String>? = null

    /**
     * Stays -1 until refresh or reviewerRefresh first sets it.
     */
    var currentTaskId: Long = -1L

    /**
     * Supplies the audio length, audio URL and evaluation time, which no fetch sets, so
     * getReviewInfo fails its checks unless this runs first with a non-null audioUrl and an
     * evaluationTime above 0.
     */
    fun init(
        taskOrder: OrderFilter,
        taskVipFilter: UserTypeFilter,
        taskTodayFilter: DateFilter,
        classroomId: ClassroomFilter,
        audioLength: Long,
        audioUrl: String?,
        evaluationTime: Long,
    ) {
        this.taskOrder = taskOrder
        this.taskVipFilter = taskVipFilter
        this.taskTodayFilter = taskTodayFilter
        this.classroomId = classroomId
        this.audioLength = audioLength
        this.audioUrl = audioUrl
        this.evaluationTime = evaluationTime
    }

    fun refresh(currentTaskId: Long) {
        // Stored before the request starts, so next, skip or recommendTask called while the fetch
        // is running use the requested id.
        this.currentTaskId = currentTaskId
        launch {
            homeRepository.service.getTaskDetails(
                token,
                this@TaskDetailsViewModel.currentTaskId
            ).apply {
                when (this) {
                    is DataResult.Success -> {
                        data.apply {
                            teacherName = evaluation?.teacherName
                            childName = user.userName
                            childAvatarUrl = user.avatarUrl
                            childKeepingDays = user.keepingDays
                            taskWord = currentTask.lessonName
                            drawInfo = evaluation?.drawInfo
                            gifts = evaluation?.giftInfo
                            gifInfo = evaluation?.gifInfo
                            taskUrl = currentTask.photoUrl
                            // Each gif entry becomes one "word,url" string, so a word "cat" with
                            // url "u" gives "cat,u".
                            gifUrls = currentTask.gifUrl?.map { "${it.word},${it.url}" }
                            // The server's gid for the task replaces the id that was passed in.
                            this@TaskDetailsViewModel.currentTaskId = currentTask.gid
                        }
                        postValue(liveTaskDetails, DataResult.Success(data))
                    }

                    is DataResult.Failure -> {
                        // evaluated for its logging of unexpected errors
                        throwable.exceptionToMessage
                        postValue(liveTaskDetails, DataResult.Failure(throwable))
                    }
                }
            }
        }
    }

    /**
     * Takes the same path as refresh, but the request is built from userId, courseId and
     * homeworkId. The currentTaskId argument is only stored locally, and the response's gid
     * replaces it.
     */
    fun reviewerRefresh(currentTaskId: Long, userId: Long, courseId: Long, homeworkId: Long) {
        this.currentTaskId = currentTaskId
        launch {
            homeRepository.service.reviewerGetTaskDetails(
                token,
                userId,
                courseId,
                homeworkId
            ).apply {
                when (this) {
                    is DataResult.Success -> {
                        data.apply {
                            teacherName = evaluation?.teacherName
                            childName = user.userName
                            childAvatarUrl = user.avatarUrl
                            childKeepingDays = user.keepingDays
                            taskWord = currentTask.lessonName
                            drawInfo = evaluation?.drawInfo
                            gifts = evaluation?.giftInfo
                            gifInfo = evaluation?.gifInfo
                            taskUrl = currentTask.photoUrl
                            gifUrls = currentTask.gifUrl?.map { "${it.word},${it.url}" }
                            this@TaskDetailsViewModel.currentTaskId = currentTask.gid
                        }
                        postValue(liveTaskDetails, DataResult.Success(data))
                    }

                    is DataResult.Failure -> {
                        // evaluated for its logging of unexpected errors
                        throwable.exceptionToMessage
                        postValue(liveTaskDetails, DataResult.Failure(throwable))
                    }
                }
            }
        }
    }

    /**
     * Returns the launched job. It asks for the task after currentTaskId under the stored filters
     * and loads it through refresh.
     */
    fun next() = launch {
        homeRepository.service.getNextTaskId(
            user.key,
            currentTaskId,
            taskOrder,
            taskTodayFilter,
            taskVipFilter,
            classroomId,
        ).apply {
            when (this) {
                is DataResult.Success -> {
                    val taskId = data
                    // A returned id of 0 means there is no further task, so the code shows a toast
                    // and keeps the current task.
                    if (taskId == 0L) {
                        toastMaker.toast("没有下一个作业了")
                    } else {
                        refresh(taskId)
                    }
                }

                is DataResult.Failure -> {
                    // evaluated for its logging of unexpected errors
                    throwable.exceptionToMessage
                    toastMaker.toast("查看下一个作业失败")
                }
            }
        }
    }

    /**
     * onSuccess is called only when the recommendation succeeds. On failure the user gets a toast,
     * and no exception comes back to the caller.
     */
    suspend fun recommendTask(onSuccess: () -> Unit) {
        launchAndCatchThrowable {
            homeRepository.recommendTask(
                token,
                currentTaskId
            ).apply {
                when (this) {
                    is ActionResult.Success -> {
                        onSuccess()
                    }

                    is ActionResult.Failure -> {
                        // evaluated for its logging of unexpected errors
                        throwable.exceptionToMessage
                        // An ApiException adds its message to the toast, and other failures show
                        // the plain text.
                        if (throwable is ApiException) {
                            toastMaker.toast("上墙失败：${throwable.message}")
                        } else {
                            toastMaker.toast("上墙失败")
                        }
                    }
                }
            }
        }
    }

    /**
     * Throws IllegalStateException if any required field is missing. Every check shares one
     * message that lists all the values, with drawInfo shown as its size, so a single failure
     * shows the whole state. gifts, gifInfo and gifUrls may stay null.
     */
    fun getReviewInfo(): ReviewInfo {
        val missingValueMessage =
            "teacherName: $teacherName / evaluationTime: $evaluationTime / " +
                "childName: $childName / childAvatarUrl: $childAvatarUrl / taskWord: $taskWord / " +
                "audioUrl: $audioUrl / drawInfo: ${drawInfo?.size ?: 0} / taskUrl: $taskUrl"
        checkNotNull(teacherName) {
            missingValueMessage
        }
        check(evaluationTime > 0) {
            missingValueMessage
        }
        checkNotNull(childName) {
            missingValueMessage
        }
        checkNotNull(childAvatarUrl) {
            missingValueMessage
        }
        checkNotNull(taskWord) {
            missingValueMessage
        }
        checkNotNull(audioUrl) {
            missingValueMessage
        }
        checkNotNull(drawInfo) {
            missingValueMessage
        }
        checkNotNull(taskUrl) {
            missingValueMessage
        }
        // The !! operators are needed even after the checks, because Kotlin cannot smart-cast
        // mutable properties.
        return ReviewInfo(
            teacherName =teacherName!!,
            childName = childName!!,
            childAvatarUrl = childAvatarUrl!!,
            childKeepingDays = childKeepingDays,
            evaluationTime = evaluationTime,
            taskWord = taskWord!!,
            audioLength = audioLength,
            audioUrl = audioUrl!!,
            drawInfo = drawInfo!!,
            gifts = gifts,
            gifInfo = gifInfo,
            taskUrl = taskUrl!!,
            gifUrls = gifUrls,
        )
    }

    /**
     * While a skip is already Loading, a new call returns without sending a second request.
     */
    fun skip() {
        if (liveSkipAction.value == ActionState.Loading) {
            return
        }
        launch {
            // Loading is set before the request, so the guard above can see it on later calls.
            setValue(liveSkipAction, ActionState.Loading)
            homeRepository.service.skipTask(user.key, currentTaskId).apply {
                when (this) {
                    is ActionResult.Success -> {
                        postValue(liveSkipAction, ActionState.Success)
                    }

                    is ActionResult.Failure -> {
                        // Only the message text of the original error is kept, wrapped in a new
                        // Throwable.
                        postValue(
                            liveSkipAction,
                            ActionState.Failure(Throwable(throwable.exceptionToMessage))
                        )
                    }
                }
            }
        }
    }
}
