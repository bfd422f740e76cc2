/*
 * Wraps a submitter as a function of a task id, and each call forwards to enqueue.
 */
package com.privenix.teacher.task.page.home

import com.privenix.teacher.component.IEvalSubmitter

internal class EnqueueEvaluation(private val submitter: IEvalSubmitter) : (Long) -> Unit {
    override fun invoke(taskId: Long) = submitter.enqueue(taskId)
}
