/*
 * Builds a label: 1 to 6 get a grade suffix, 7 to 9 get fixed labels, and anything else gets a
 * fallback.
 */
package com.privenix.teacher.domain

@JvmInline
value class Grade(private val value: Int) {
    override fun toString(): String {
        return if (value in 1..6) "${value}年级" else when (value) {
            7 -> "小班"
            8 -> "中班"
            9 -> "大班"
            else -> "其他"
        }
    }
}
