/*
 * Date filter where 1 means today and 0 means all; isToday is true only for 1.
 */
package com.privenix.teacher.domain

@JvmInline
value class DateFilter(val value: Int) {
    companion object Cont {
        val TODAY: DateFilter = DateFilter(1)
        val ALL: DateFilter = DateFilter(0)
    }

    fun isToday() = value == 1
}
