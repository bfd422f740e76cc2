package com.privenix.teacher.task.data

import com.privenix.teacher.base.BaseRepository
import com.privenix.teacher.net.ApiException
import hx.infrastructure.collection.ActionResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class TaskServiceInternal(private val service: TaskService) : BaseRepository() {
    suspend fun recommendTask(token: String, taskId: Long): ActionResult {
        return try {
            // Both the network call and the code check run on the IO dispatcher.
            withContext(Dispatchers.IO) {
                // The request carries the task id as a decimal string, not a number.
                val request = RecommendTaskRequest(token,taskId.toString())
                val response = service.recommendTaskAsync(request).await()
                // Both 20000 and 40013 count as success
                if (response.code == 20000 || response.code == 40013)
                    ActionResult.Success
                else
                    ActionResult.Failure(ApiException(response.code, "${response.errMsg ?: ""}\nurl: review/task/recommend"))
            }
        } catch (e: CancellationException) {
            // A cancelled caller stops here rather than going on with a Failure.
            throw e
        } catch (e: Throwable) {
            // Catching Throwable turns network errors and a failed await into a Failure result.
            ActionResult.Failure(e)
        }
    }
}
