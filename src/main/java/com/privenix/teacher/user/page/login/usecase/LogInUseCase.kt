/*
 * Logs a user in with a cellphone number and an entered code, stores the returned user through the
 * repository, then records a login event.
 */
package com.privenix.teacher.user.page.login.usecase

import com.privenix.teacher.base.UseCaseNoR
import com.privenix.teacher.user.data.UserRepository
import hx.infrastructure.collection.ActionResult
import hx.infrastructure.facility.LogService

internal class LogInUseCase(
    private val userRepository: UserRepository,
    private val logService: LogService
) : UseCaseNoR<LogInUseCase.P>() {
    class P(
        val cellphone: String,
        val enterCode: String
    )

    override suspend fun doExecute(p: P): ActionResult {
        /**
         * getOrThrow stops the method on a failed login, so the user is not updated and no event
         * is logged.
         */
        userRepository.service
            .login(p.cellphone, p.enterCode).getOrThrow()
            .let { userRepository.updateUser(it) }

        logService.event("td_event_login")

        return ActionResult.Success
    }
}
