/*
 * Holds the statistics reply that Gson fills from JSON. It carries a message code and a list of
 * per-month rows. Each row gives a view count, plus average and total viewing time in
 * milliseconds.
 */
package com.privenix.teacher.user.data

import com.google.gson.annotations.SerializedName

/** 获取统计信息 - 响应实体 */
class GetStatisticsResponse {

    /** 服务器消息码 */
    @SerializedName("code")
    var code: Int = 0
        private set

    /**
     * Read from the JSON key "row"; it stays null when that key is absent.
     */
    @SerializedName("row")
    var rows: List<Row>? = null
        private set

    class Row {

        /** 人均观课时长（毫秒） */
        @SerializedName("avg_mills")
        var avgMills: Double = 0.0
            private set

        /** 观课次数 */
        @SerializedName("count")
        var count: Int = 0
            private set

        /** 月份 */
        @SerializedName("month")
        var month: String? = null
            private set

        /** 总的观课时长（毫秒） */
        @SerializedName("sum_mills")
        var sumMills: Long = 0
            private set

    }

}
