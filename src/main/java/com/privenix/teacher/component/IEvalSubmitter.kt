package com.privenix.teacher.component

/**
 * Accepts the task ids of stored evaluations for submission; callers pass only the id, not the
 * evaluation.
 */
interface IEvalSubmitter {
    fun enqueue(taskId: Long)
}
