/*
 * Turns millisecond timestamps into a relative Chinese elapsed-time label, whole minutes rounded
 * up, or truncated seconds.
 */
package hx.infrastructure.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

private val threadLocalFormatter = ThreadLocal<SimpleDateFormat>()

/**
 * 获取时间差的格式化字符串显示：
 * 0秒-59秒 显示为“n秒前”
 * 1分钟-59分钟 显示为“m分钟”
 * 1小时-23小时 显示为“h小时”
 * 1天-30天 显示为“d天前”
 * 同一年内超过30天 显示为“M月前”
 * 不在同一年的 显示为“y年前”
 *
 * @param timeMillis  过去的时间戳（Unix时间戳，与 System.currentTimeMillis 单位一致）
 * @param currentMillis 当前的时间戳， 默认为 _System.currentTimeMillis_
 * @return 格式化的显示字符串
 */
fun getFormattedElapsedTime(timeMillis: Long, currentMillis: Long = System.currentTimeMillis()): String {
    // A zero timestamp is treated as unset and yields an empty string.
    if (timeMillis == 0L) return ""

    // Truncates to whole seconds, e.g. 90500 ms elapsed gives 90, which becomes "1分钟".
    val interval = (currentMillis - timeMillis) / 1000

    val minute = 60
    val hour = minute * 60

    if (interval < minute) return "${interval}秒前"
    else if (interval < hour) return "${interval / minute}分钟"
    else if (interval < hour * 24) return "${interval / hour}小时"
    else {
        val thenCal = Calendar.getInstance()
        val nowCal = Calendar.getInstance()

        thenCal.time = Date(timeMillis)
        nowCal.time = Date(currentMillis)
        // Years differ by calendar field only, so Dec 31 to Jan 1 already reads "1年前".
        val yearIntervalNum = nowCal.get(Calendar.YEAR) - thenCal.get(Calendar.YEAR)
        return if (yearIntervalNum == 0) {
            val dayIntervalNum = nowCal.get(Calendar.DAY_OF_YEAR) - thenCal.get(Calendar.DAY_OF_YEAR)
            if (dayIntervalNum < 31) {
                "${dayIntervalNum}天前"
            } else {
                // Months likewise differ by calendar field, e.g. Jan 5 to Mar 2 gives 2.
                val monthIntervalNum = nowCal.get(Calendar.MONTH) - thenCal.get(Calendar.MONTH)
                "${monthIntervalNum}月前"
            }
        } else {
            "${yearIntervalNum}年前"
        }
    }
}

fun formattedTimeInMinutes(timeMillis: Long): Long {
    // Any remainder rounds up: 61000 ms gives 1 + 1 = 2, while 60000 ms gives 1.
    return timeMillis / (60 * 1000) + if (timeMillis % (60 * 1000) > 0) 1 else 0
}

fun formattedTimeInSeconds(timeMillis: Long): Long {
    return timeMillis / 1000
}
