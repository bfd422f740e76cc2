/*
 * Serializable drawing shapes in three variants: V1 and V2 carry a centre and radius, with V2
 * adding a type. V3 carries a colour, a line width and a flat point list, and every variant has a
 * showTime.
 */
package com.privenix.teacher.domain

import java.io.Serializable

sealed class CanvasPolygon: Serializable {
    class V1(val x: Float, val y: Float, val r: Float, val showTime: Long): CanvasPolygon(), Serializable

    class V2(
        val x: Float,
        val y: Float,
        val r: Float,
        val type: Int,
        val showTime: Long
    ): CanvasPolygon(), Serializable

    /**
     * The colour input needs at least nine characters, or substring throws; for example
     * "#11223344" becomes "#44112233".
     */
    class V3(
        _color: String,
        val lineWidth: Int,
        val showTime: Long,
        val points: List<Float>
    ): CanvasPolygon(), Serializable {
        // Moves the alpha part of "#RRGGBBAA" to the front: "#AARRGGBB"
        val color: String =
            "#" + _color.substring(7, 9) + _color.substring(1, 7)
    }
}
