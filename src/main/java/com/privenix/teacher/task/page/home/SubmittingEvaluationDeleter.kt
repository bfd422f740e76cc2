/*
 * Function of a task id that asks the view model to delete that submitting evaluation.
 */
package com.privenix.teacher.task.page.home

internal class SubmittingEvaluationDeleter(private val model: HomeViewModel) : (Long) -> Unit {
    override fun invoke(taskId: Long) = model.deleteSubmittingEvaluation(taskId)
}
