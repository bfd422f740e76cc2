/*
 * Exposes the possibly null current user, a noise-reduction flag, and a suspend call that clears
 * the user.
 */
package com.privenix.teacher.data

import com.privenix.teacher.domain.UserInfo
import hx.infrastructure.collection.ActionResult

interface IUserRepository {
    val user: UserInfo?

    val isNoiseReductionEnabled: Boolean

    suspend fun clearUser(): ActionResult
}
