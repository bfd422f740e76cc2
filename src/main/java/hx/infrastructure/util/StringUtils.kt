package hx.infrastructure.util

import java.util.Date

/**
 * getFormattedElapsedTime takes epoch milliseconds, which Date.time supplies.
 */
object StringUtils {

    /**
     * The time elapsed since [date], in the same wording as [getFormattedElapsedTime], e.g.
     * "5分钟" or "3天前".
     */
    fun getTimeFormatText(date: Date): String = getFormattedElapsedTime(date.time)
}
