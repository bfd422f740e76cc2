/*
 * Groups the data for one task view: the submitting user, the current task, an optional previous
 * task and an optional short evaluation. The nested classes are also Serializable, so the whole
 * tree serializes together.
 */
package com.privenix.teacher.domain

import java.io.Serializable

class TaskDetails(
    val user: User,
    val currentTask: Task,
    val previousTask: Task?,
    val evaluation: EvaluationLite?
): Serializable {
    /**
     * grade is non-null, while most of the text fields may be null.
     */
    class User(
        private val gid: Long,
        val userName: String?,
        val wechatName: String?,
        val avatarUrl: String?,
        val isVip: Boolean,
        val city: String?,
        val grade: Grade,
        val classroomName: String?,
        val keepingDays: Int,
        val submissionTimes: Int,
        val recommendTimes: Int,
        val courseExpire: Long,
        val salesMan: String?
    ): Serializable

    /**
     * isEvaluated is an EvaluationStatus rather than a Boolean, and gifUrl holds word-and-URL
     * pairs.
     */
    class Task(
        val gid: Long,
        val photoUrl: String?,
        val resizedPhotoUrl: String?,
        val feedback: String?,
        val submitTime: Long,
        val courseName: String?,
        val lessonName: String?,
        val gifUrl: List<Gif>?,
        val isEvaluated: EvaluationStatus,
        val classroomId: Long,
        val postscript: String?,
        private val homeworkId: Long
    ): Serializable {
        class Gif(
            val word: String,
            val url: String
        ): Serializable
    }

    /**
     * Unlike ReviewInfo, this summary carries no audio or child details.
     */
    class EvaluationLite(
        val teacherName: String,
        val giftInfo: List<DisplayGift>?,
        val gifInfo: String?,
        val drawInfo: List<CanvasPolygon>
    ): Serializable
}
