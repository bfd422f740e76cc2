package com.privenix.teacher.task.data

import com.privenix._teacher.WhichAppFacade
import com.privenix.teacher.net.ApiException

import hx.infrastructure.collection.DataResult

/**
 * Every argument is forwarded unchanged to whichever flavor endpoint applies, so the parameter
 * order must match all four service methods.
 */
internal suspend fun TaskServiceDataSource.getNextTaskIdResult(
    isDecentOrder: Int, isToday: Int, isVip: Int?,
    classroomId: Long?, currentTaskId: Long, token: String
): DataResult<Long> =
    when {
        WhichAppFacade.isOriginApp() -> service.getNextTaskIdAsync(
            isDecentOrder,
            isToday,
            isVip,
            classroomId,
            currentTaskId,
            token
        )
        WhichAppFacade.isReviewerApp() -> service.reviewerGetNextTaskIdAsync(
            isDecentOrder,
            isToday,
            isVip,
            classroomId,
            currentTaskId,
            token
        )
        WhichAppFacade.isReviewerGoApp() -> service.reviewerGetNextTaskIdGoAsync(
            isDecentOrder,
            isToday,
            isVip,
            classroomId,
            currentTaskId,
            token
        )
        WhichAppFacade.isSpeakerApp() -> service.speakerGetNextTaskIdAsync(
            isDecentOrder,
            isToday,
            isVip,
            classroomId,
            currentTaskId,
            token
        )
        else -> throw Exception("oops")
    }.await().let {
        // Only code 20000 counts as success and yields the next task's gid; any other code becomes
        // a Failure carrying that code.
        when (it.code) {
            20000 -> DataResult.Success(it.gid)
            else -> DataResult.Failure(ApiException(it.code, "请求下一个失败"))
        }
    }
