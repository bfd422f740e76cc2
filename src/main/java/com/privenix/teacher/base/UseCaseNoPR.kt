/*
 * Runs doExecute on the IO dispatcher. Any throwable it raises goes first to the overridable
 * onFailure hook and is then returned wrapped in ActionResult.Failure, so success and failure both
 * come back as an ActionResult.
 */
package com.privenix.teacher.base

import hx.infrastructure.collection.ActionResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class UseCaseNoPR : BaseUseCase<Unit, ActionResult, Unit>() {

    suspend fun execute(): ActionResult = withContext(Dispatchers.IO) {
        try {
            doExecute()
        } catch (throwable: Throwable) {
            onFailure(throwable)
            ActionResult.Failure(throwable)
        }
    }

    protected abstract suspend fun doExecute(): ActionResult

    /**
     * 执行失败时调用，之后仍返回 ActionResult.Failure
     */
    protected open suspend fun onFailure(throwable: Throwable) {
    }
}
