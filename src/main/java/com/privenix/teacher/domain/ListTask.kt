/*
 * Holds one submitted homework entry for list display, with child, classroom, course, media and
 * submission details; _changed optionally carries a local change to recommended.
 */
package com.privenix.teacher.domain

data class ListTask(
    val gid: Long,
    val avatarUrl: String?,
    val childName: String,
    private val city: String,
    private val classroomId: Long,
    val classroomTitle: String,
    val courseName: String,
    private val gender: Int,
    private val isComment: Boolean,
    val isVip: Boolean,
    private val lastSubmit: Long,
    val lessonName: String,
    private val onTime: Long,
    val photoUrl: String,
    private val progress: Int,
    val recommended: Boolean,
    val submitTime: Long,
    val submitTimes: Int,
    private val total: Int,
    val audioLength: Long,
    val audioUrl: String?,
    val hasMore: Boolean,
    val hasFeedback: Boolean,
    val homeworkId: Long,
    val courseId: Long,
    val userId: Long,
    var _changed: Changed? = null
) {
    /**
     * Changed wraps a new recommended value; since _changed is a constructor property, it takes
     * part in the data class's equals, hashCode and copy.
     */
    class Changed(val recommended: Boolean)
}
