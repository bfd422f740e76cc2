/*
 * Gives today's start and end, in epoch milliseconds, for a day counted in UTC+8.
 */
package com.privenix.teacher.eval.data.database

import java.util.Date

/**
 * @return 返回的是UTC时间
 */
internal fun getTodayBeginning(): Long {
    // For 02:00 local, the eight-hour shift leaves a remainder of 2 hours; subtracting it lands on
    // local midnight.
    val calendar = Date().apply {
        // 东八区当天零点
        time -= (time + 8 * 3600 * 1000) % (24 * 3600 * 1000L)
    }
    return calendar.time
}

/**
 * @return 返回的是UTC时间
 */
internal fun getTodayEnding(): Long {
    return getTodayBeginning() + 24 * 3600 * 1000L
}
