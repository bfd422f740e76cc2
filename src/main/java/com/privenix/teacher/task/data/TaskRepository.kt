package com.privenix.teacher.task.data

import com.privenix.teacher.base.BaseRepository
import com.privenix.teacher.data.ITaskRepository
import hx.infrastructure.collection.ActionResult

/**
 * The task screens call the data source through service; recommending goes through
 * TaskServiceInternal, which other modules reach as ITaskRepository.
 */
class TaskRepository internal constructor(
    val service: TaskServiceDataSource,
    private val internal: TaskServiceInternal
) : BaseRepository(), ITaskRepository {

    /**
     * Passed straight through; the ActionResult from internal comes back unchanged, failures
     * included.
     */
    override suspend fun recommendTask(token: String, taskId: Long): ActionResult =
        internal.recommendTask(token, taskId)
}
