package com.privenix.teacher.user.data

import com.privenix.teacher.net.GeneralResponse

import kotlinx.coroutines.Deferred

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/** 用户相关网络服务 */
interface UserService {

    /**
     * 登录
     *
     * @param request [LoginRequest] 实体
     * @return [LoginResponse] 实体
     */
    @POST("review/login")
    fun loginAsync(@Body request: LoginRequest): Deferred<LoginResponse>

    /**
     * 获取验证码
     *
     * @param request [GetEnterCodeRequest] 实体
     * @return [GeneralResponse] 实体
     */
    @POST("review/verification")
    fun getEnterCodeAsync(@Body request: GetEnterCodeRequest): Deferred<GeneralResponse>

    /**
     * 获取统计信息
     *
     * @param url 请求地址
     * @param tid 老师工卡ID
     * @param key 密钥
     */
    @GET
    fun getStatisticInfoAsync(
        @Url url: String = "https://console.school-app.example/statistic/teacher-recent",
        @Query("tid") tid: Long, @Query("key") key: String
    ): Deferred<GetStatisticsResponse>

}
