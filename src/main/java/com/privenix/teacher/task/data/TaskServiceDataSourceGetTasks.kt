package com.privenix.teacher.task.data

import com.privenix._teacher.WhichAppFacade
import com.privenix.teacher.domain.ListTask
import com.privenix.teacher.net.ApiException
import hx.infrastructure.collection.DataResult

/**
 * Loads one page of tasks and returns the page count with the mapped list. Which endpoint is
 * called depends on the running app and on evaluated; any other app throws before a request is
 * made.
 */
suspend fun TaskServiceDataSource.getTasksResult(
    evaluated: Boolean,
    isDecentOrder: Int,
    isToday: Int,
    isVip: Int?,
    classroomId: Long?,
    lastTaskId: Long,
    token: String
): DataResult<Pair<Int, List<ListTask>>> {
    // Local helpers for the 0/1 integer flags the API uses; toBoolean treats only 1 as true, so 2
    // or -1 become false.
    fun Boolean.toInt(): Int {
        return if (this) 1 else 0
    }
    fun Int.toBoolean(): Boolean {
        return this == 1
    }

    // Typed as Any because the branches return different response classes; the casts below must
    // stay in step with this choice.
    val response: Any =
        when {
            WhichAppFacade.isOriginApp() -> {
                if (evaluated) {
                    service.getEvaluatedTasksAsync(
                        isDecentOrder, isToday, isVip, classroomId, lastTaskId, token
                    ).await()
                } else {
                    service.getUnevaluatedTasksAsync(
                        isDecentOrder, isToday, isVip, classroomId, lastTaskId, token
                    ).await()
                }
            }
            // This app uses a single endpoint and passes evaluated as 1 or 0 instead of picking a
            // separate call.
            WhichAppFacade.isReviewerGoApp() -> {
                service.reviewerGoGetTasksAsync(
                    evaluated.toInt(),
                    isDecentOrder,
                    isToday,
                    isVip,
                    classroomId,
                    lastTaskId,
                    token
                ).await()
            }
            else -> {
                throw Exception("不支持的应用类型")
            }
        }

    // The reviewer-go response has the GetTasksResponse shape for both evaluated and unevaluated
    // lists, so it shares this cast; changing either condition without the other causes a
    // ClassCastException.
    if (evaluated || WhichAppFacade.isReviewerGoApp()) {
        response as GetTasksResponse
        // Only code 20000 counts as success; any other code becomes a Failure carrying that code.
        if (response.code == 20000) {
            return DataResult.Success(
                Pair(
                    response.pageCount,
                    response.tasks.map {
                        ListTask(
                            gid = it.gid,
                            avatarUrl = it.avatarUrl,
                            childName = it.childName ?: "",
                            city = it.city ?: "",
                            classroomId = it.classroomId,
                            classroomTitle = it.classroomTitle,
                            courseName = it.courseName,
                            gender = it.gender,
                            isComment = it.isComment,
                            isVip = it.isVip,
                            lastSubmit = it.lastSubmit,
                            lessonName = it.lessonName,
                            onTime = it.onTime,
                            photoUrl = it.photoUrl,
                            progress = it.progress,
                            isRecommend = it.recommended,
                            submitTime = it.submitTime,
                            submitTimes = it.submitTimes,
                            total = it.total,
                            audioLength = it.audioLength,
                            audioUrl = it.audioUrl,
                            hasMore = response.hasMore.toBoolean(),
                            evaluated = it.evaluated.toBoolean(),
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
        // Only the origin app's unevaluated call reaches here. Its flags arrive as integers and
        // are compared with 1, and homeworkId and courseId are filled with 0L.
        response as GetTasksResponse2
        if (response.code == 20000) {
            return DataResult.Success(
                Pair(
                    response.pageCount,
                    response.tasks.map {
                        ListTask(
                            gid = it.gid,
                            avatarUrl = it.avatarUrl,
                            childName = it.childName ?: "",
                            city = it.city ?: "",
                            classroomId = it.classroomId,
                            classroomTitle = it.classroomTitle,
                            courseName = it.courseName,
                            gender = it.gender,
                            isComment = it.isComment,
                            isVip = it.isVip == 1,
                            lastSubmit = it.lastSubmit,
                            lessonName = it.lessonName,
                            onTime = it.onTime,
                            photoUrl = it.photoUrl,
                            progress = it.progress,
                            isRecommend = it.recommended == 1,
                            submitTime = it.submitTime,
                            submitTimes = it.submitTimes,
                            total = it.total,
                            audioLength = it.audioLength,
                            audioUrl = it.audioUrl,
                            hasMore = response.hasMore.toBoolean(),
                            evaluated = false,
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
}
