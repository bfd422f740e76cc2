/*
 * Maps a list of text fields to a CanvasPolygon.V1: three float color channels, then a duration.
 */
package com.privenix.teacher.task.data

import com.privenix.teacher.domain.CanvasPolygon

internal object CanvasPolygonV1Parser : (List<String>) -> CanvasPolygon.V1 {
    override fun invoke(fields: List<String>): CanvasPolygon.V1 {
        val red = fields[0].toFloat()
        val green = fields[1].toFloat()
        val blue = fields[2].toFloat()
        // The duration is parsed as a float and then truncated toward zero, so "2.9" becomes 2.
        val duration = fields[3].toFloat().toLong()
        return CanvasPolygon.V1(red, green, blue, duration)
    }
}
