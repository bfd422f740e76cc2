/*
 * Holds one finished review for display: teacher and child details, the audio, drawn polygons,
 * gifts and GIF links. Every field type must be serializable for the object to serialize.
 */
package com.privenix.teacher.domain

import java.io.Serializable

/**
 * Only gifts, gifInfo and gifUrls may be null.
 */
class ReviewInfo (
    val teacherName: String,
    val childName: String,
    val childAvatarUrl: String,
    private val childKeepingDays: Int,
    val evaluationTime: Long,
    val taskWord: String,
    val audioLength: Long,
    val audioUrl: String,
    val drawInfo: List<CanvasPolygon>,
    val gifts: List<DisplayGift>?,
    val gifInfo: String?,
    val taskUrl: String,
    val gifUrls: List<String>?
) : Serializable
