/*
 * Requests an entry code for a cellphone number while showing a countdown in the caller's scope.
 * The countdown starts before the request and is cancelled through onFailure if the request
 * throws.
 */
package com.privenix.teacher.user.page.login.usecase

import com.privenix.teacher.base.UseCaseNoR
import com.privenix.teacher.user.data.UserRepository
import hx.infrastructure.collection.ActionResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

internal class RequestCodeUseCase(
    private val repository: UserRepository
) : UseCaseNoR<RequestCodeUseCase.P>() {

    class P(
        val cellphone: String,
        val scope: CoroutineScope,
        val updateCountdown: (Int) -> Unit
    )

    /**
     * Holds the latest countdown so that onFailure can cancel it.
     */
    @Volatile
    private var countdownJob: Job? = null

    override suspend fun doExecute(p: P): ActionResult {
        countdownJob = countdownAsync(p.scope, p.updateCountdown)
        return repository.service.requestEnterCode(p.cellphone)
    }

    override suspend fun onFailure(e: Throwable) {
        countdownJob?.cancel()
    }

    // Reports 60 down to 1 once per second, then -1 when the countdown ends.
    private suspend fun countdownAsync(
        scope: CoroutineScope,
        countdown: (Int) -> Unit
    ): Deferred<Unit> = scope.async {
        countdown(60)
        // Emits 59 down to 1. With it running from 0 to 58, 60 - it - 1 gives 59 when it is 0 and
        // 1 when it is 58.
        repeat(60 - 1) {
            delay(1000)
            countdown(60 - it - 1)
        }
        delay(1000)
        countdown(-1)
    }
}
