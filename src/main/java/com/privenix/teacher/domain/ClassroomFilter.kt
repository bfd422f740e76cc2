/*
 * Optional classroom id where null means ALL; -1 converts both ways, so fromNonNullLong(-1) equals
 * ALL.
 */
package com.privenix.teacher.domain

@JvmInline
value class ClassroomFilter(private val value: Long?) {
    companion object {
        val ALL = ClassroomFilter(null)

        fun fromNonNullLong(v: Long) = ClassroomFilter(if (v == -1L) null else v)
    }

    fun toNonNullLong() = value ?: -1L
}
