/*
 * Carries the login reply that Gson fills from JSON: a server code and message, a key with an
 * expire value, and an optional nested Staff block. Setters are private, so outside code can only
 * read the parsed values.
 */
package com.privenix.teacher.user.data

import com.google.gson.annotations.SerializedName

/** 登录 - 响应实体 */
class LoginResponse {

    /** 密钥 */
    @SerializedName("key")
    var key: String? = null
        private set

    @SerializedName("expire")
    var expire: Long = 0
        private set

    /** 员工信息 */
    class Staff {
        /** 头像 Url */
        @SerializedName("avatar_url")
        var avatarUrl: String? = null
            private set

        /** 工卡 ID */
        @SerializedName("gid")
        var gid: Long = 0L
            private set

        /** 姓名 */
        @SerializedName("name")
        var name: String? = null
            private set

        @SerializedName("type")
        var type: Int = 0
            private set
    }

    /** 服务器消息码 */
    @SerializedName("code")
    var code: Int = 0
        private set

    /** 服务器消息 */
    @SerializedName("errMsg")
    var msg: String? = null
        /**
         * Filled from the JSON key errMsg, not msg.
         */
        private set

    /**
     * Null when the reply has no staff object.
     */
    @SerializedName("staff")
    var staff: Staff? = null
        private set
}
