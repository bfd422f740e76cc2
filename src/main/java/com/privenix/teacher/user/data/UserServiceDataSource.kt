/*
 * Wraps the remote user service in suspend calls that switch to the IO dispatcher and return a
 * DataResult or ActionResult instead of throwing. Each method builds a request, awaits the
 * deferred response, treats any code other than 20000 as a failure wrapped in ApiException, and
 * maps a successful payload to domain objects. Anything thrown along the way, from the network or
 * from mapping, is caught and returned as a Failure.
 */
package com.privenix.teacher.user.data

import com.privenix.teacher.base.BaseRepository
import com.privenix.teacher.domain.StatisticRow
import com.privenix.teacher.domain.UserInfo
import com.privenix.teacher.net.ApiException
import hx.infrastructure.collection.ActionResult
import hx.infrastructure.collection.DataResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UserServiceDataSource(private val userService: UserService) : BaseRepository() {
    suspend fun login(cellphone: String, enterCode: String): DataResult<UserInfo> {
        return try {
            withContext(Dispatchers.IO) {
                val r = userService.loginAsync(LoginRequest(cellphone, enterCode)).await()
                // Only 20000 counts as success; any other code becomes a Failure carrying that
                // code and msg, with an empty message when msg is null.
                if (r.code != 20000) {
                    DataResult.Failure(ApiException(r.code, r.msg ?: ""))
                } else {
                    // The expire and key come from the response; the phone is the number that was
                    // entered, not one from the response.
                    val userInfo = UserInfo(
                        expire = r.expire,
                        key = r.key!!,
                        avatarUrl = r.staff!!.avatarUrl,
                        cellphone = cellphone,
                        gid = r.staff!!.gid,
                        name = r.staff!!.name,
                        type = r.staff!!.type
                    )
                    DataResult.Success(userInfo)
                }
            }
        } catch (throwable: Throwable) {
            // Catches everything thrown inside withContext, including a null key or staff in a
            // 20000 response, so login hands back a Failure rather than throwing.
            DataResult.Failure(throwable)
        }
    }

    suspend fun requestEnterCode(cellphone: String): ActionResult {
        return try {
            withContext(Dispatchers.IO) {
                val r = userService.getEnterCodeAsync(GetEnterCodeRequest(cellphone)).await()
                if (r.code != 20000) {
                    // This response reports its message through errMsg, where login reads msg.
                    ActionResult.Failure(ApiException(r.code, r.errMsg))
                } else {
                    ActionResult.Success
                }
            }
        } catch (throwable: Throwable) {
            ActionResult.Failure(throwable)
        }
    }

    /**
     * The caller's uid is sent as tid and the token as key.
     */
    suspend fun getStatistic(uid: Long, token: String): DataResult<List<StatisticRow>> {
        return try {
            withContext(Dispatchers.IO) {
                // 第一个参数使用默认值
                val r = userService.getStatisticInfoAsync(tid = uid, key = token).await()
                if (r.code != 20000) {
                    // The server's own message is dropped; every non-20000 code gets the same
                    // fixed text.
                    DataResult.Failure(ApiException(r.code, "请求失败"))
                } else {
                    // An empty or missing rows list gives a Success with an empty list, not a
                    // Failure.
                    val statisticRows = r.rows.orEmpty().map {
                        // A null month becomes an empty string; count and both millisecond fields
                        // pass through unchanged.
                        StatisticRow(
                            month = it.month ?: "",
                            count = it.count,
                            sumMills = it.sumMills,
                            avgMills = it.avgMills,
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
