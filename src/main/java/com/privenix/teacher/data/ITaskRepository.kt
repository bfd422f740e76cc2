/*
 * Contract for recommending a task by id, authorized with a token.
 */
package com.privenix.teacher.data

import hx.infrastructure.collection.ActionResult

interface ITaskRepository {
    suspend fun recommendTask(token: String, taskId: Long): ActionResult
}
