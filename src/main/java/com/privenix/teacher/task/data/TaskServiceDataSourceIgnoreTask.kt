package com.privenix.teacher.task.data

import com.privenix.teacher.net.ApiException
import hx.infrastructure.collection.ActionResult

suspend fun TaskServiceDataSource.ignoreTaskResult(
    taskId: Long,
    token: String,
    reason: String
): ActionResult {
    // Sends the task id, token and reason together in one request body.
    val response = service.ignoreTaskAsync(IgnoreTaskRequest(
        taskId,
        token,
        reason
    )).await()
    return if (response.code == 20000) {
        ActionResult.Success
    } else {
        // A missing server message becomes an empty string, so the Failure always carries a
        // non-null message.
        ActionResult.Failure(ApiException(response.code, response.errMsg ?: ""))
    }
}
