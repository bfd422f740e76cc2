/*
 * Keeps the current user in a volatile cached copy, loaded from the user preferences store when
 * the repository is built. It also reads the noise-reduction flag from the settings store. Updates
 * and clears write to the store first and then reload the cache from it, so the cache holds
 * whatever the store returns.
 */
package com.privenix.teacher.user.data

import com.privenix.teacher.base.BaseRepository
import com.privenix.teacher.data.IUserRepository
import com.privenix.teacher.domain.UserInfo

import hx.infrastructure.collection.ActionResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UserRepository (
    val service: UserServiceDataSource,
    private val settingsSp: UserSettingsSpDataSource,
    private val userSp: UserSpDataSource
) : BaseRepository(), IUserRepository {

    override val user: UserInfo?
        get() = cachedUserInfo

    /** 更新用户信息 */
    fun updateUser(user: UserInfo) {
        userSp.userInfo = user
        cachedUserInfo = userSp.userInfo
    }

    /** 退出当前用户 */
    override suspend fun clearUser(): ActionResult {
        return try {
            // Runs on the IO dispatcher. Any throwable, cancellation included, is returned as a
            // Failure instead of being thrown.
            withContext(Dispatchers.IO) {
                userSp.clearUserInfo()
                cachedUserInfo = userSp.userInfo
                ActionResult.Success
            }
        } catch (e: Throwable) {
            ActionResult.Failure(e)
        }
    }

    override val isNoiseReductionEnabled: Boolean
        get() = settingsSp.enableNoiseReduction


    /** 当前用户信息 */
    @Volatile
    private var cachedUserInfo: UserInfo? = userSp.userInfo

}
