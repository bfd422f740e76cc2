/*
 * Holds one month's totals: count, summed and average milliseconds.
 */
package com.privenix.teacher.domain

class StatisticRow(
    val month: String,
    val count: Int,
    val sumMills: Long,
    val avgMills: Double
)
