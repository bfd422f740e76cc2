package com.privenix.teacher.base

import hx.infrastructure.collection.ActionResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class UseCaseNoR<P> : BaseUseCase<P, ActionResult, Unit>() {

    /**
     * The param is passed straight to doExecute. Failures are caught the same way as in
     * UseCaseNoPR: onFailure runs first, then Failure is returned.
     */
    suspend fun execute(param: P): ActionResult = withContext(Dispatchers.IO) {
        try {
            doExecute(param)
        } catch (throwable: Throwable) {
            onFailure(throwable)
            ActionResult.Failure(throwable)
        }
    }

    protected abstract suspend fun doExecute(param: P): ActionResult

    /**
     * 执行失败时调用，之后仍返回 ActionResult.Failure
     */
    protected open suspend fun onFailure(throwable: Throwable) {
    }

}
