package com.privenix.teacher.user.data

import com.google.gson.annotations.SerializedName

/** 登录 - 请求实体 */
class LoginRequest(
        @SerializedName("cellphone")
        private val cellphone: String,
        @SerializedName("code")
        private val code: String
)
