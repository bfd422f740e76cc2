/*
 * Gson model of one task's detail reply. It holds the task, an optional earlier version, drawing
 * and gift data, and the submitting user's profile with totals. Gson writes each field by
 * reflection despite the private setters, and keys missing from the JSON keep the declared
 * defaults of 0, false or null. The lateinit task and user have no default, so read them only from
 * a reply that carried both keys.
 */
package com.privenix.teacher.task.data

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

class GetTaskDetailsResponse {
    @SerializedName("code")
    var code = 0
        private set

    /**
     * If the JSON has no task key, this stays uninitialized and reading it throws
     * UninitializedPropertyAccessException instead of giving null.
     */
    @SerializedName("task")
    lateinit var task: Task
        private set

    /**
     * Nullable, so a reply without task_old simply leaves this null.
     */
    @SerializedName("task_old")
    var taskOld: Task? = null
        private set

    @SerializedName("task_info")
    var taskInfo: TaskInfo? = null
        private set

    /**
     * Like task, a reply without a user key makes any read of this throw
     * UninitializedPropertyAccessException.
     */
    @SerializedName("user")
    lateinit var user: User
        private set

    @SerializedName("salesman_name")
    var salesMan: String? = null
        private set

    /**
     * Stays 0 when expire_time is missing, so 0 cannot be told apart from an absent value.
     */
    @SerializedName("expire_time")
    var expireTime: Long = 0
        private set

    class Task {
        @SerializedName("gid")
        var gid: Long = 0
            private set

        @SerializedName("photo_url")
        var photoUrl: String? = null
            private set

        @SerializedName("resize_photo_url")
        var resizedPhotoUrl: String? = null
            private set

        @SerializedName("homework_id")
        var homeworkId: Long = 0
            private set

        /**
         * Held as a String from create_time, whereas the list responses read submit_time as a
         * Long.
         */
        @SerializedName("create_time")
        var submitTime: String? = null
            private set

        /**
         * An Int, not a Boolean, so callers test it against a number; a JSON true or false here
         * fails to parse.
         */
        @SerializedName("evaluated")
        var isEvaluated: Int = 0
            private set

        @SerializedName("gif_url")
        var gifs: List<String>? = null
            private set

        @SerializedName("evaluation")
        var feedback: String? = null
            private set

        /**
         * Filled from the JSON key title despite the property name.
         */
        @SerializedName("title")
        var postscript: String? = null
            private set

        @SerializedName("classroom_id")
        var classroomId: Long = 0
            private set

        @SerializedName("course_name")
        var courseName: String? = null
            private set

        @SerializedName("lesson_name")
        var lessonName: String? = null
            private set

        @SerializedName("classroom_title")
        var classroomName: String? = null
            private set

        @SerializedName("is_vip")
        var isVip: Boolean = false
            private set
    }

    class TaskInfo {
        @SerializedName("canvas")
        var canvas: String? = null
            private set

        @SerializedName("canvas_n")
        var canvasN: String? = null
            private set

        @SerializedName("teacher")
        var teacher: String? = null
            private set

        /**
         * Kept as the raw play_time string; nothing here parses it.
         */
        @SerializedName("play_time")
        var gifInfo: String? = null
            private set

        @SerializedName("gift")
        var gifts: List<Gift>? = null
            private set

        /**
         * Left as an unparsed JsonElement, so any JSON shape under draw_info is accepted and must
         * be read by the caller.
         */
        @SerializedName("draw_info")
        var drawInfo: JsonElement? = null
            private set

        class Gift {
            /**
             * The JSON key is camelCase giftType, unlike the snake_case keys elsewhere, and its
             * string lands in giftUrl.
             */
            @SerializedName("giftType")
            var giftUrl: String? = null
                private set

            @SerializedName("startTime")
            var startTime: Long = 0
                private set
        }
    }

    class User {
        @SerializedName("child_nn")
        var childName: String? = null
            private set

        /**
         * Filled from the plain name key.
         */
        @SerializedName("name")
        var wechatName: String? = null
            private set

        @SerializedName("grade")
        var grade: Int = 0
            private set

        @SerializedName("city")
        var city: String? = null
            private set

        @SerializedName("avatar_url")
        var avatarUrl: String? = null
            private set

        @SerializedName("gid")
        var gid: Long = 0
            private set

        @SerializedName("all_submit")
        var submissionTimes: Int = 0
            private set

        @SerializedName("all_recommend")
        var recommendTimes: Int = 0
            private set

        @SerializedName("days")
        var keepingDays: Int = 0
            private set
    }
}
