/*
 * Logs the user out by clearing the stored user through the repository; only a successful clear
 * records the logout event, and the repository's result is returned unchanged.
 */
package com.privenix.teacher.user.page.statistic.usecase

import com.privenix.teacher.base.UseCaseNoPR
import com.privenix.teacher.user.data.UserRepository
import hx.infrastructure.collection.ActionResult
import hx.infrastructure.facility.LogService

class LogOutUseCase(private val userRepository: UserRepository, private val logService: LogService) : UseCaseNoPR() {

    override suspend fun doExecute(): ActionResult {
        val result = userRepository.clearUser()
        if (result is ActionResult.Success) {
            logService.event("td_event_logout")
        }
        return result
    }
}
