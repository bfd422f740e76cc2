package com.privenix.teacher.task.data

import com.privenix.teacher.domain.ListTask
import com.privenix.teacher.net.ApiException
import hx.infrastructure.collection.DataResult

/**
 * Older loader. Evaluated lists page by lastGid, unevaluated lists by page; each value is passed
 * only to its own endpoint.
 */
suspend fun TaskServiceDataSource.getTasksLegacyResult(
    evaluated: Boolean,
    isDecentOrder: Int,
    isToday: Int,
    isVip: Int?,
    classroomId: Long?,
    lastGid: Long,
    token: String,
    page: Int
): DataResult<Pair<Int, List<ListTask>>> {
    // Returns inside both outcomes, so the unevaluated request below runs only when evaluated is
    // false.
    if (evaluated) {
        val response = service.reviewerGetEvaluatedTasksAsync(
            isDecentOrder, isToday, isVip, classroomId, lastGid, token
        ).await()
        if (response.code == 20000) {
            return DataResult.Success(
                Pair(
                    response.pageCount,
                    response.tasks.map {
                        // Audio fields, hasMore and evaluated are constants here, so callers
                        // cannot tell from hasMore whether more pages exist; the evaluated flag is
                        // false even for this evaluated list.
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
                            audioLength = 0,
                            audioUrl = "",
                            hasMore = false,
                            evaluated = false,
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
    // lastGid is ignored on this path; paging relies on page alone.
    val response = service.reviewerGetUnevaluatedTasksAsync(
        isDecentOrder, isToday, isVip, classroomId, page, token
    ).await()
    if (response.code == 20000) {
        return DataResult.Success(
            Pair(
                response.pageCount,
                response.tasks.map {
                    // homeworkId, courseId and userId are not read from the response and are all
                    // 0L, so a 0 id from this path stands for no value.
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
                        audioLength = 0,
                        audioUrl = "",
                        hasMore = false,
                        evaluated = false,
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
}
