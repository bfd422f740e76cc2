/*
 * Fetches teacher task data from TaskService and turns each response into domain types (ListTask,
 * ChargedClassroom, TaskDetails) or an ActionResult. Most methods read WhichAppFacade on every
 * call to pick which endpoint to hit: origin, reviewer, reviewer-go or speaker. They then treat
 * response code 20000 as success and wrap any other code in an ApiException carrying that code.
 * Both detail methods share parseCanvasPolygon, which turns the drawing fields of a task's info
 * into polygons. The methods keep no state of their own, so they can be called in any order.
 */
package com.privenix.teacher.task.data

import com.google.gson.JsonArray
import com.privenix._teacher.WhichAppFacade
import com.privenix.teacher.app.AppType
import com.privenix.teacher.base.BaseRepository
import com.privenix.teacher.domain.CanvasPolygon
import com.privenix.teacher.domain.ChargedClassroom
import com.privenix.teacher.domain.ClassroomFilter
import com.privenix.teacher.domain.DateFilter
import com.privenix.teacher.domain.DisplayGift
import com.privenix.teacher.domain.EvaluationStatus
import com.privenix.teacher.domain.Grade
import com.privenix.teacher.domain.ListTask
import com.privenix.teacher.domain.OrderFilter
import com.privenix.teacher.domain.TaskDetails
import com.privenix.teacher.domain.UserTypeFilter
import com.privenix.teacher.net.ApiException
import hx.infrastructure.collection.ActionResult
import hx.infrastructure.collection.DataResult

/**
 * Every call awaits its request and never throws to the caller: any thrown error, including from
 * await(), comes back as a Failure.
 */
class TaskServiceDataSource(val service: TaskService,
) : BaseRepository() {

    /**
     * Returns the page count paired with the mapped tasks. On the origin app, the evaluated flag
     * chooses between two endpoints. On reviewer-go, a single endpoint takes the flag as 0 or 1.
     * Every other app type fails. The paging cursor is lastTaskId, the id of the last task already
     * shown.
     */
    suspend fun getTasks(
        evaluated: Boolean,
        isDescendingOrder: Int,
        isToday: Int,
        isVip: Int?,
        classroomId: Long?,
        lastTaskId: Long,
        token: String
    ): DataResult<Pair<Int, List<ListTask>>> {
        // The try also covers the app-type throw and the casts below, so each of them ends as a
        // Failure instead of escaping.
        try {
            // Local helper for the reviewer-go query value: true becomes 1 and false becomes 0.
            fun Boolean.toInt(): Int {
                return if (this) 1 else 0
            }
            // Only exactly 1 maps to true, so 0, 2 or -1 all read as false. It is used for hasMore
            // and for each item's evaluated flag.
            fun Int.toBoolean(): Boolean {
                return this == 1
            }

            // Typed as Any because the branches return different response classes; the right class
            // is restored by the casts further down.
            val response: Any =
                when {
                    WhichAppFacade.isOriginApp() -> {
                        if (evaluated) {
                            service.getEvaluatedTasksAsync(
                                isDescendingOrder, isToday, isVip, classroomId, lastTaskId, token
                            ).await()
                        } else {
                            service.getUnevaluatedTasksAsync(
                                isDescendingOrder, isToday, isVip, classroomId, lastTaskId, token
                            ).await()
                        }
                    }
                    WhichAppFacade.isReviewerGoApp() -> {
                        service.reviewerGoGetTasksAsync(
                            evaluated.toInt(),
                            isDescendingOrder,
                            isToday,
                            isVip,
                            classroomId,
                            lastTaskId,
                            token
                        ).await()
                    }
                    else -> {
                        // Any app for which both checks above are false lands here, and the catch
                        // returns the error as a Failure.
                        throw Exception("不支持的应用类型")
                    }
                }

            // This test must mirror the branches above. Origin evaluated requests and every
            // reviewer-go request produce GetTasksResponse, and only origin unevaluated requests
            // produce GetUnevaluatedTasksResponse. If the two get out of step, the cast throws
            // ClassCastException and the call returns Failure.
            if (evaluated || WhichAppFacade.isReviewerGoApp()) {
                // A statement-form cast: from here on the compiler treats response as
                // GetTasksResponse.
                response as GetTasksResponse
                if (response.code == 20000) {
                    return DataResult.Success(
                        Pair(
                            response.pageCount,
                            response.tasks.orEmpty().map {
                                // Null text fields become empty strings. hasMore is a page-level
                                // value copied onto every item, and hasFeedback comes from each
                                // item's own evaluated flag.
                                ListTask(
                                    gid = it.gid,
                                    avatarUrl = it.avatarUrl,
                                    childName = it.childName ?: "",
                                    city = it.city ?: "",
                                    classroomId = it.classroomId,
                                    classroomTitle = it.classroomTitle ?: "",
                                    courseName = it.courseName ?: "",
                                    gender = it.gender,
                                    isComment = it.isComment,
                                    isVip = it.isVip,
                                    lastSubmit = it.lastSubmit,
                                    lessonName = it.lessonName ?: "",
                                    onTime = it.onTime,
                                    photoUrl = it.photoUrl ?: "",
                                    progress = it.progress,
                                    recommended = it.recommended,
                                    submitTime = it.submitTime,
                                    submitTimes = it.submitTimes,
                                    total = it.total,
                                    audioLength = it.audioLength,
                                    audioUrl = it.audioUrl,
                                    hasMore = response.hasMore.toBoolean(),
                                    hasFeedback = it.evaluated.toBoolean(),
                                    homeworkId = it.homeworkId,
                                    courseId = it.courseId,
                                    userId = it.userId
                                )
                            }
                        )
                    )
                }
                return DataResult.Failure(ApiException(response.code, "请求已点评列表失败"))
            } else {
                // Reached only by the origin app asking for unevaluated tasks.
                response as GetUnevaluatedTasksResponse
                if (response.code == 20000) {
                    return DataResult.Success(
                        Pair(
                            response.pageCount,
                            response.tasks.orEmpty().map {
                                // In this response isVip and recommended arrive as numbers, and
                                // only 1 becomes true. hasFeedback is fixed to false, and
                                // homeworkId and courseId are set to 0L instead of being read from
                                // the item.
                                ListTask(
                                    gid = it.gid,
                                    avatarUrl = it.avatarUrl,
                                    childName = it.childName ?: "",
                                    city = it.city ?: "",
                                    classroomId = it.classroomId,
                                    classroomTitle = it.classroomTitle ?: "",
                                    courseName = it.courseName ?: "",
                                    gender = it.gender,
                                    isComment = it.isComment,
                                    isVip = it.isVip == 1,
                                    lastSubmit = it.lastSubmit,
                                    lessonName = it.lessonName ?: "",
                                    onTime = it.onTime,
                                    photoUrl = it.photoUrl ?: "",
                                    progress = it.progress,
                                    recommended = it.recommended == 1,
                                    submitTime = it.submitTime,
                                    submitTimes = it.submitTimes,
                                    total = it.total,
                                    audioLength = it.audioLength,
                                    audioUrl = it.audioUrl,
                                    hasMore = response.hasMore.toBoolean(),
                                    hasFeedback = false,
                                    homeworkId = 0L,
                                    courseId = 0L,
                                    userId = it.userId
                                )
                            }
                        )
                    )
                }
                return DataResult.Failure(ApiException(response.code, "请求未点评列表失败"))
            }
        } catch (e: Throwable) {
            return DataResult.Failure(e)
        }
    }

    /**
     * Uses the reviewer endpoints without checking the app type. Evaluated tasks are paged by
     * lastGid and unevaluated tasks by page, so each cursor is read by only one branch.
     */
    suspend fun getTasksLegacy(
        evaluated: Boolean,
        isDescendingOrder: Int,
        isToday: Int,
        isVip: Int?,
        classroomId: Long?,
        lastGid: Long,
        token: String,
        page: Int
    ): DataResult<Pair<Int, List<ListTask>>> {
        try {
            // Both outcomes of this branch return, so the code after it runs only when evaluated
            // is false.
            if (evaluated) {
                val response = service.reviewerGetEvaluatedTasksAsync(
                    isDescendingOrder, isToday, isVip, classroomId, lastGid, token
                ).await()
                if (response.code == 20000) {
                    return DataResult.Success(
                        Pair(
                            response.pageCount,
                            response.tasks.orEmpty().map {
                                // Audio fields are zeroed and hasMore and hasFeedback are fixed to
                                // false here, even though this list holds evaluated tasks.
                                ListTask(
                                    gid = it.gid,
                                    avatarUrl = it.avatarUrl,
                                    childName = it.childName ?: "",
                                    city = it.city ?: "",
                                    classroomId = it.classroomId,
                                    classroomTitle = it.classroomTitle ?: "",
                                    courseName = it.courseName ?: "",
                                    gender = it.gender,
                                    isComment = it.isComment,
                                    isVip = it.isVip,
                                    lastSubmit = it.lastSubmit,
                                    lessonName = it.lessonName ?: "",
                                    onTime = it.onTime,
                                    photoUrl = it.photoUrl ?: "",
                                    progress = it.progress,
                                    recommended = it.recommended,
                                    submitTime = it.submitTime,
                                    submitTimes = it.submitTimes,
                                    total = it.total,
                                    audioLength = 0,
                                    audioUrl = "",
                                    hasMore = false,
                                    hasFeedback = false,
                                    homeworkId = it.homeworkId,
                                    courseId = it.courseId,
                                    userId = it.userId
                                )
                            }
                        )
                    )
                } else {
                    return DataResult.Failure(ApiException(response.code, "请求列表失败"))
                }
            }
            // This call sends page instead of lastGid.
            val response = service.reviewerGetUnevaluatedTasksAsync(
                isDescendingOrder, isToday, isVip, classroomId, page, token
            ).await()
            if (response.code == 20000) {
                return DataResult.Success(
                    Pair(
                        response.pageCount,
                        response.tasks.orEmpty().map {
                            // Same mapping as the evaluated branch, except that homeworkId,
                            // courseId and userId are all 0L.
                            ListTask(
                                gid = it.gid,
                                avatarUrl = it.avatarUrl,
                                childName = it.childName ?: "",
                                city = it.city ?: "",
                                classroomId = it.classroomId,
                                classroomTitle = it.classroomTitle ?: "",
                                courseName = it.courseName ?: "",
                                gender = it.gender,
                                isComment = it.isComment,
                                isVip = it.isVip,
                                lastSubmit = it.lastSubmit,
                                lessonName = it.lessonName ?: "",
                                onTime = it.onTime,
                                photoUrl = it.photoUrl ?: "",
                                progress = it.progress,
                                recommended = it.recommended,
                                submitTime = it.submitTime,
                                submitTimes = it.submitTimes,
                                total = it.total,
                                audioLength = 0,
                                audioUrl = "",
                                hasMore = false,
                                hasFeedback = false,
                                homeworkId = 0L,
                                courseId = 0L,
                                userId = 0L
                            )
                        }
                    )
                )
            } else {
                return DataResult.Failure(ApiException(response.code, "请求列表失败"))
            }
        } catch (e: Throwable) {
            return DataResult.Failure(e)
        }
    }

    suspend fun getUnevaluatedTaskCount(
        isDescendingOrder: Int,
        isToday: Int,
        isVip: Int?,
        classroomId: Long?,
        token: String
    ): DataResult<Int> {
        try {
            return when (WhichAppFacade.appType) {
                AppType.REVIEWER_GO -> {
                    val response = service.reviewerGetUnevaluatedTaskCountAsync(
                        isDescendingOrder, isToday, isVip, classroomId, token
                    ).await()
                    DataResult.Success(response.count)
                }
                else -> {
                    val response = service.getUnevaluatedTaskCountAsync(
                        isDescendingOrder, isToday, isVip, classroomId, token
                    ).await()
                    DataResult.Success(response.count)
                }
            }
        } catch (e: Throwable) {
            return DataResult.Failure(e)
        }
    }

    /**
     * Each of the four app variants has its own endpoint. The when must yield one awaitable type,
     * because code and classroom are read the same way whichever branch ran. An unknown app
     * throws, and the outer catch turns that into a Failure.
     */
    suspend fun getChargedClassrooms(token: String): DataResult<List<ChargedClassroom>> = try {
        when {
            WhichAppFacade.isOriginApp() -> service.getMyChargedClassroomsAsync(token)
            WhichAppFacade.isReviewerApp() -> service.reviewerGetMyChargedClassroomsAsync(token)
            WhichAppFacade.isReviewerGoApp() -> service.reviewerGetMyChargedClassroomsGoAsync(token)
            WhichAppFacade.isSpeakerApp() -> service.speakerGetMyChargedClassroomsAsync(token)
            else -> throw Exception("oops")
        }.await().let {
            // Only 20000 succeeds. A missing classroom list becomes an empty success, not a
            // failure.
            when (it.code) {
                20000 -> {
                    // Each returned classroom becomes a ChargedClassroom keyed by its gid.
                    DataResult.Success(it.classroom.orEmpty().map {
                        // The classroom's gid is wrapped in a ClassroomFilter, so it can be handed
                        // back as a filter on later list requests.
                        ChargedClassroom(it.count, ClassroomFilter(it.gid), it.title)
                    })
                }
                else -> DataResult.Failure(ApiException(it.code, "请求班级失败"))
            }
        }
    } catch (e: Throwable) {
        DataResult.Failure(e)
    }

    suspend fun getNextTaskId(
        token: String, currentTaskId: Long, taskOrder: OrderFilter,
        taskTodayFilter: DateFilter, taskVipFilter: UserTypeFilter, classroom: ClassroomFilter
    ): DataResult<Long> = try {
        // The filters go out as the query values the list calls use; ALL is left out as null.
        val isDescendingOrder = taskOrder.value
        val isToday = taskTodayFilter.value
        // takeIf keeps the value unless it equals -1. So -1 becomes null while 0 or 1 pass through
        // unchanged.
        val isVip = taskVipFilter.toNonNullInt().takeIf { it != -1 }
        // The same rule for the classroom id: -1L is dropped to null and any real id is sent.
        val classroomId = classroom.toNonNullLong().takeIf { it != -1L }
        when {
            // All four endpoints take the same arguments in the same order; the only difference
            // between branches is which app variant is active.
            WhichAppFacade.isOriginApp() -> service.getNextTaskIdAsync(
                isDescendingOrder,
                isToday,
                isVip,
                classroomId,
                currentTaskId,
                token
            )
            WhichAppFacade.isReviewerApp() -> service.reviewerGetNextTaskIdAsync(
                isDescendingOrder,
                isToday,
                isVip,
                classroomId,
                currentTaskId,
                token
            )
            WhichAppFacade.isReviewerGoApp() -> service.reviewerGetNextTaskIdGoAsync(
                isDescendingOrder,
                isToday,
                isVip,
                classroomId,
                currentTaskId,
                token
            )
            WhichAppFacade.isSpeakerApp() -> service.speakerGetNextTaskIdAsync(
                isDescendingOrder,
                isToday,
                isVip,
                classroomId,
                currentTaskId,
                token
            )
            else -> throw Exception("oops")
        }.await().let {
            when (it.code) {
                // On success the result is the gid of the task after currentTaskId under the given
                // filters.
                20000 -> DataResult.Success(it.gid)
                else -> DataResult.Failure(ApiException(it.code, "请求下一个失败"))
            }
        }
    } catch (e: Throwable) {
        DataResult.Failure(e)
    }

    /**
     * Uses one endpoint for every app type. The task id is sent with the token, and the response
     * yields the user, the current task, an optional previous task and an optional evaluation.
     */
    suspend fun getTaskDetails(token: String, taskId: Long): DataResult<TaskDetails> = try {
        service.getTaskDetailsAsync(taskId, token).await().let {
            when (it.code) {
                20000 -> {
                    // Parsed only when taskInfo is present. The evaluation built below exists only
                    // when the result is non-null. So a taskInfo with gifts but no drawing field
                    // yields no evaluation at all.
                    val canvasPolygon = it.taskInfo?.let { info -> parseCanvasPolygon(info) }
                    DataResult.Success(TaskDetails(
                        TaskDetails.User(
                            it.user.gid, it.user.childName, it.user.wechatName, it.user.avatarUrl,
                            it.task.isVip, it.user.city, Grade(it.user.grade), it.task.classroomName,
                            it.user.keepingDays, it.user.submissionTimes, it.user.recommendTimes,
                            it.expireTime, it.salesMan
                        ),
                        TaskDetails.Task(
                            it.task.gid, it.task.photoUrl, it.task.resizedPhotoUrl,
                            it.task.feedback, it.task.submitTime?.toLong() ?: 0L, it.task.courseName,
                            it.task.lessonName, it.task.gifs?.map {
                                // Each gif entry is split on commas, and the first two parts
                                // become the Gif. "a,b,c" gives Gif(a, b) with c dropped. An entry
                                // with no comma throws IndexOutOfBoundsException, and the whole
                                // call returns Failure.
                                it.split(",").let {
                                    TaskDetails.Task.Gif(it[0], it[1])
                                }
                            }, EvaluationStatus(it.task.isEvaluated), it.task.classroomId,
                            it.task.postscript, 0L
                        ),
                        it.taskOld?.let {
                            // The previous task is null when taskOld is absent. In this method its
                            // trailing homework id is fixed at 0L, and so is the current task's.
                            TaskDetails.Task(
                                it.gid, it.photoUrl, it.resizedPhotoUrl,
                                it.feedback, it.submitTime?.toLong() ?: 0L, it.courseName,
                                it.lessonName, it.gifs?.map {
                                    it.split(",").let {
                                        TaskDetails.Task.Gif(it[0], it[1])
                                    }
                                }, EvaluationStatus(it.isEvaluated), it.classroomId, it.postscript, 0L
                            )
                        },
                        canvasPolygon?.let { polygon ->
                            TaskDetails.EvaluationLite(
                                it.taskInfo?.teacher ?: "",
                                it.taskInfo?.gifts?.map {DisplayGift(it.giftUrl.orEmpty(), it.startTime)},
                                it.taskInfo?.gifInfo, polygon)
                        }
                    ))
                }
                else -> DataResult.Failure(ApiException(it.code, "请求详情失败"))
            }
        }
    } catch (e: Throwable) {
        DataResult.Failure(e)
    }

    /**
     * Fetches the same TaskDetails as getTaskDetails, but identifies the task by userId, courseId
     * and homeworkId under key instead of by a single task id. It also fills homeworkId from the
     * response instead of 0L.
     */
    suspend fun reviewerGetTaskDetails(
        key: String,
        userId: Long,
        courseId: Long,
        homeworkId: Long
    ): DataResult<TaskDetails> {
        try {
            val response = service.reviewerGetTaskDetailsAsync(key, userId, courseId, homeworkId).await()
            // Returns early, so none of the mapping below runs for a non-success code.
            if (response.code != 20000) {
                return DataResult.Failure(ApiException(response.code, "请求详情失败"))
            }
            val taskInfo = response.taskInfo
            val polygons = taskInfo?.let { parseCanvasPolygon(it) }
            // The evaluation is built only when parseCanvasPolygon found a drawing field. Missing
            // teacher text becomes an empty string, and missing gift URLs also become empty
            // strings.
            val evaluationLite = polygons?.run {
                TaskDetails.EvaluationLite(taskInfo.teacher.orEmpty(), taskInfo.gifts?.map { DisplayGift(it.giftUrl.orEmpty(), it.startTime) }, taskInfo.gifInfo, polygons)
            }
            val user = response.user
            val pupil = TaskDetails.User(
                gid = user.gid,
                userName = user.childName,
                wechatName = user.wechatName,
                avatarUrl = user.avatarUrl,
                grade = Grade(user.grade),
                city = user.city,
                isVip = response.task.isVip,
                submissionTimes = user.submissionTimes,
                keepingDays = user.keepingDays,
                recommendTimes = user.recommendTimes,
                classroomName = response.task.classroomName,
                courseExpire = response.expireTime,
                salesMan = response.salesMan
            )
            val task = response.task
            // A null submitTime becomes 0. Gif entries follow the same comma rule as in
            // getTaskDetails, and one without a comma fails the whole call.
            val currentTask = TaskDetails.Task(
                gid = task.gid,
                photoUrl = task.photoUrl,
                resizedPhotoUrl = task.resizedPhotoUrl,
                feedback = task.feedback,
                submitTime = task.submitTime?.toLong() ?: 0,
                courseName = task.courseName,
                lessonName = task.lessonName,
                gifUrl = task.gifs?.map { s -> s.split(',').let { TaskDetails.Task.Gif(it[0], it[1]) } },
                isEvaluated = EvaluationStatus(task.isEvaluated),
                classroomId = task.classroomId,
                postscript = task.postscript,
                homeworkId = task.homeworkId
            )
            // run makes the unqualified names refer to taskOld's fields. It yields null when
            // taskOld is absent.
            val previousTask = response.taskOld?.run {
                TaskDetails.Task(
                    gid = gid,
                    photoUrl = photoUrl,
                    resizedPhotoUrl = resizedPhotoUrl,
                    feedback = feedback,
                    submitTime = submitTime?.toLong() ?: 0,
                    courseName = courseName,
                    lessonName = lessonName,
                    gifUrl = gifs?.map { s -> s.split(',').let { TaskDetails.Task.Gif(it[0], it[1]) } },
                    isEvaluated = EvaluationStatus(isEvaluated),
                    classroomId = classroomId,
                    postscript = postscript,
                    homeworkId = this.homeworkId
                )
            }
            return DataResult.Success(
                TaskDetails(
                    user = pupil,
                    currentTask = currentTask,
                    previousTask = previousTask,
                    evaluation = evaluationLite
                )
            )
        } catch (e: Throwable) {
            return DataResult.Failure(e)
        }
    }

    /**
     * Sends token and task id in a request body. Any code other than 20000 becomes a Failure
     * carrying the server's errMsg.
     */
    suspend fun skipTask(token: String, taskId: Long): ActionResult {
        try {
            val response = service.skipTaskAsync(SkipTaskRequest(token, taskId)).await()
            return if (response.code != 20000) {
                ActionResult.Failure(ApiException(response.code, response.errMsg))
            } else {
                ActionResult.Success
            }
        } catch (e: Throwable) {
            return ActionResult.Failure(e)
        }
    }

    /**
     * The request takes taskId before token, unlike SkipTaskRequest. A null errMsg on failure
     * becomes an empty string.
     */
    suspend fun ignoreTask(token: String, taskId: Long, reason: String): ActionResult {
        try {
            val response = service.ignoreTaskAsync(IgnoreTaskRequest(
                taskId,
                token,
                reason
            )).await()
            return if (response.code == 20000) {
                ActionResult.Success
            } else {
                ActionResult.Failure(ApiException(response.code, response.errMsg ?: ""))
            }
        } catch (e: Throwable) {
            return ActionResult.Failure(e)
        }
    }


    // Picks the drawing format by which field is present: 3 = drawInfo JSON, 2 = canvasN lines, 1 =
    // flat canvas list
    private fun parseCanvasPolygon(info: GetTaskDetailsResponse.TaskInfo): List<CanvasPolygon>? = when {
        // The order of the checks sets the priority: drawInfo wins over canvasN, which wins over
        // canvas. A task with both canvasN and canvas set is read as format 2.
        info.drawInfo is JsonArray -> 3
        info.canvasN != null -> 2
        info.canvas != null -> 1
        else -> 0
    }.let {
        when (it) {
            1 -> when {
                // The empty check matters because splitting an empty string yields one empty piece
                // instead of none. Otherwise the values are cut into groups of four, and a count
                // not divisible by four leaves a shorter last group.
                info.canvas!!.isEmpty() -> emptyList()
                else -> info.canvas!!.split(",").chunked(4, CanvasPolygonV1Parser)
            }
            2 -> when {
                // "\\n" in Kotlin is a literal backslash followed by n, not a newline, and split
                // on a String matches it literally. Each line must hold at least five
                // comma-separated fields. "1.0,2.0,3.5,4,100" gives V2(1.0, 2.0, 3.5, 4, 100).
                // Fewer fields or non-numeric text throws.
                info.canvasN!!.isEmpty() -> emptyList()
                else -> info.canvasN!!.split("\\n").map { s ->
                    val split = s.split(",")
                    CanvasPolygon.V2(
                        split[0].toFloat(),
                        split[1].toFloat(),
                        split[2].toFloat(),
                        split[3].toInt(),
                        split[4].toLong()
                    )
                }
            }
            // An empty drawInfo array returns an empty list. Otherwise each element must be an
            // object with pointList, lineColor, lineWidth and startTime, or the parser throws.
            3 -> when {
                (info.drawInfo as JsonArray).size() == 0 -> emptyList()
                else -> (info.drawInfo as JsonArray).map(ToJsonObject).map(CanvasPolygonV3Parser)
            }
            // Format 0 means no drawing field was present, so the caller treats the task as having
            // no evaluation. The else branch can't be reached from the values produced above.
            0 -> null
            else -> throw Exception("Unsupported data version.")
        }
    }
}
