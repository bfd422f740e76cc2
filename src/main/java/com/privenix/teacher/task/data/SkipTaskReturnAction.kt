package com.privenix.teacher.task.data

import com.privenix.teacher.net.ApiException

import hx.infrastructure.collection.ActionResult

internal suspend fun skipTaskReturnAction(
    source: TaskServiceDataSource,
    token: String,
    taskId: Long
): ActionResult {
    val response = source.service.skipTaskAsync(SkipTaskRequest(token, taskId)).await()
    // Only code 20000 counts as success; otherwise the server code and message are carried in the
    // failure.
    return if (response.code != 20000) {
        ActionResult.Failure(ApiException(response.code, response.errorMsg))
    } else {
        ActionResult.Success
    }
}
