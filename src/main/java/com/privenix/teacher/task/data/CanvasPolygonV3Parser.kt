/*
 * Builds a CanvasPolygon.V3 from a Gson object, flattening the semicolon-separated pointList
 * string into one float list.
 */
package com.privenix.teacher.task.data

import com.google.gson.JsonObject
import com.privenix.teacher.domain.CanvasPolygon

internal object CanvasPolygonV3Parser : (JsonObject) -> CanvasPolygon.V3 {
    override fun invoke(json: JsonObject): CanvasPolygon.V3 {
        val pointList = json["pointList"].asString
            .split(';')
            .flatMap {
                // Each entry loses its first and last character, so "(1,2)" becomes 1.0 and 2.0;
                // an entry shorter than two characters throws.
                it.substring(1, it.length - 1)
                    .split(',')
                    .map(String::toFloat)
            }
        val lineColor = json["lineColor"].asString
        val lineWidth = json["lineWidth"].asInt
        val startTime = json["startTime"].asLong
        return CanvasPolygon.V3(lineColor, lineWidth, startTime, pointList)
    }
}
