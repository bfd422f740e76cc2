package com.privenix.teacher.task.data

import com.privenix._teacher.WhichAppFacade
import com.privenix.teacher.app.AppType
import hx.infrastructure.collection.DataResult

/**
 * Response code is never checked here; the count is wrapped in Success whenever the call returns.
 */
suspend fun TaskServiceDataSource.getUnevaluatedTaskCountResult(
    isDecentOrder: Int,
    isToday: Int,
    isVip: Int?,
    classroomId: Long?,
    token: String
): DataResult<Int> {
    // Only REVIEWER_GO uses its own endpoint; every other app type, not just the origin app, goes
    // to the default one.
    return when (WhichAppFacade.getAppType()) {
        AppType.REVIEWER_GO -> {
            val response = service.reviewerGetUnevaluatedTaskCountAsync(
                isDecentOrder, isToday, isVip, classroomId, token
            ).await()
            DataResult.Success(response.count)
        }
        else -> {
            val response = service.getUnevaluatedTaskCountAsync(
                isDecentOrder, isToday, isVip, classroomId, token
            ).await()
            DataResult.Success(response.count)
        }
    }
}
