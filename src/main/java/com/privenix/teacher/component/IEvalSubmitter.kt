package com.privenix.teacher.component

/**
 * Accepts evaluation ids for submission; callers pass only the id, not the evaluation.
 */
interface IEvalSubmitter {
    fun enqueue(evalId: Long)
}
