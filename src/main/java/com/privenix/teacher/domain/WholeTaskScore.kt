/*
 * Wraps an Int score; SCORE_TEXTS has labels only at indexes 0, 2 and 4.
 */
package com.privenix.teacher.domain

@JvmInline
value class WholeTaskScore(
    val value: Int
) {
    companion object {
        val SCORE_TEXTS = arrayOf("差", "", "一般", "", "好")
    }
}
