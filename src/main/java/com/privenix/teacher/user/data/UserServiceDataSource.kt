package com.privenix.teacher.user.data

import com.privenix.teacher.base.BaseRepository
import com.privenix.teacher.domain.StatisticRow
import com.privenix.teacher.domain.UserInfo
import com.privenix.teacher.net.ApiException
import hx.infrastructure.collection.ActionResult
import hx.infrastructure.collection.DataResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every call runs its request on Dispatchers.IO and never throws to the caller: any thrown error,
 * including from await(), comes back as a Failure.
 */
class UserServiceDataSource(private val userService: UserService) : BaseRepository() {
    suspend fun login(cellphone: String, enterCode: String): DataResult<UserInfo> {
        return try {
            withContext(Dispatchers.IO) {
                val r = userService.loginAsync(LoginRequest(cellphone, enterCode)).await()
                // Only code 20000 counts as success; any other code becomes an ApiException
                // carrying that code.
                if (r.code != 20000) {
                    // A null msg is passed on as an empty message, so ApiException always gets a
                    // non-null string.
                    DataResult.Failure(ApiException(r.code, r.msg ?: ""))
                } else {
                    // The token is taken from expire and the uid from key; the phone is the number
                    // that was entered, not one from the response.
                    val userInfo = UserInfo(
                        token = r.expire,
                        uid = r.key,
                        icon = r.staff.avatarUrl,
                        phone = cellphone,
                        gid = r.staff.gid,
                        userName = r.staff.name,
                        userType = r.staff.type
                    )
                    DataResult.Success(userInfo)
                }
            }
        } catch (throwable: Throwable) {
            DataResult.Failure(throwable)
        }
    }

    suspend fun requestEnterCode(cellphone: String): ActionResult {
        return try {
            withContext(Dispatchers.IO) {
                val r = userService.getEnterCodeAsync(GetEnterCodeRequest(cellphone)).await()
                if (r.code != 20000) {
                    ActionResult.Failure(ApiException(r.code, r.errMsg))
                } else {
                    ActionResult.Success
                }
            }
        } catch (throwable: Throwable) {
            ActionResult.Failure(throwable)
        }
    }

    suspend fun getStatistic(uid: Long, token: String): DataResult<List<StatisticRow>> {
        return try {
            withContext(Dispatchers.IO) {
                // 第一个参数使用默认值
                val r = userService.getStatisticInfoAsync(uid = uid, token = token).await()
                if (r.code != 20000) {
                    // The server message is not used here; every failure gets the same fixed text.
                    DataResult.Failure(ApiException(r.code, "请求失败"))
                } else {
                    // An empty rows list gives a Success with an empty list, not a Failure.
                    val statisticRows = r.rows.map {
                        StatisticRow(
                            month = it.month,
                            lessonCount = it.count,
                            timesMills = it.sumMills,
                            percent = it.avgMills,
                        )
                    }
                    DataResult.Success(statisticRows)
                }
            }
        } catch (throwable: Throwable) {
            DataResult.Failure(throwable)
        }
    }
}
