/*
 * Any nonzero value makes toBoolean true, but realEvaluated holds only for 1.
 */
package com.privenix.teacher.domain

@JvmInline
value class EvaluationStatus(private val value: Int) {
    fun toBoolean(): Boolean = value != 0

    fun realEvaluated(): Boolean = value == 1
}
