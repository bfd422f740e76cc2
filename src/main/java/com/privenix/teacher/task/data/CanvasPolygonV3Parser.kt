package com.privenix.teacher.task.data

import com.google.gson.JsonObject
import com.privenix.teacher.domain.CanvasPolygon

internal object CanvasPolygonV3Parser : (JsonObject) -> CanvasPolygon.V3 {
    override fun invoke(p1: JsonObject): CanvasPolygon.V3 {
        // Each ';'-separated entry loses its first and last character, then splits on commas;
        // "(1,2);(3,4)" gives 1,2,3,4.
        val pointList = p1["pointList"].asString
            .split(';')
            .flatMap {
                // An entry shorter than two characters makes substring throw.
                it.substring(1, it.length - 1)
                    .split(',')
                    .map(String::toFloat)
            }
        val lineColor = p1["lineColor"].asString
        val lineWidth = p1["lineWidth"].asInt
        val startTime = p1["startTime"].asLong
        return CanvasPolygon.V3(lineColor, lineWidth, startTime, pointList)
    }
}
