package com.privenix.teacher.user.data

import com.google.gson.annotations.SerializedName

/** 获取验证码 - 请求实体 */
class GetEnterCodeRequest(
        @SerializedName("cellphone")
        private val cellphone: String
)
