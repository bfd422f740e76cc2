/*
 * Sort order where 1 means newest first and 0 oldest first; isDesc is true only for 1.
 */
package com.privenix.teacher.domain

@JvmInline
value class OrderFilter(val value: Int) {
    companion object Cont {
        val NEWEST_FIRST: OrderFilter = OrderFilter(1)
        val OLDEST_FIRST: OrderFilter = OrderFilter(0)
    }

    fun isDesc() = value == 1
}
