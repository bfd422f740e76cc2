package com.privenix.teacher.task.data

import com.privenix.teacher.domain.CanvasPolygon

/**
 * Reads four positional fields: red, green, blue, then duration; a list shorter than four throws.
 */
internal object CanvasPolygonV1Parser : (List<String>) -> CanvasPolygon.V1 {
    override fun invoke(p1: List<String>): CanvasPolygon.V1 {
        val red = p1[0].toFloat()
        val green = p1[1].toFloat()
        val blue = p1[2].toFloat()
        // Duration goes through Float first, so "1500.7" truncates to 1500.
        val duration = p1[3].toFloat().toLong()
        return CanvasPolygon.V1(red, green, blue, duration)
    }
}
