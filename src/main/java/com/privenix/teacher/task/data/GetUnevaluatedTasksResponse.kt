/*
 * Gson model of a paged reply of tasks still awaiting evaluation. Its shape matches
 * GetTasksResponse, but each row drops the course and homework ids and reads recommended and
 * is_vip as numbers. Absent keys keep the declared defaults, and a JSON value of the wrong type
 * for a key fails the whole parse.
 */
package com.privenix.teacher.task.data

import com.google.gson.annotations.SerializedName

class GetUnevaluatedTasksResponse {
    @SerializedName("code")
    var code = 0
        private set

    /**
     * Null rather than empty when items is missing, so callers must handle both.
     */
    @SerializedName("items")
    var tasks: List<Task>? = null
        private set

    @SerializedName("pageCount")
    var pageCount = 0
        private set

    /**
     * An Int flag; callers test it numerically, since a JSON boolean here would fail to parse.
     */
    @SerializedName("has_more")
    var hasMore = 0
        private set

    class Task {
        @SerializedName("user_id")
        var userId: Long = 0
            private set

        @SerializedName("child_nn")
        var childName: String? = null
            private set

        @SerializedName("city")
        var city: String? = null
            private set

        @SerializedName("gender")
        var gender = 0
            private set

        @SerializedName("last_submit")
        var lastSubmit: Long = 0
            private set

        @SerializedName("avatar_url")
        var avatarUrl: String? = null
            private set

        @SerializedName("photo_url")
        var photoUrl: String? = null
            private set

        // Sent as a number here, unlike GetTasksResponse
        @SerializedName("recommended")
        var recommended = 0
            private set

        @SerializedName("lesson_name")
        var lessonName: String? = null
            private set

        @SerializedName("submit_time")
        var submitTime: Long = 0
            private set

        /**
         * Unlike recommended and is_vip in this row, this stays Boolean, so a numeric is_comment
         * would fail to parse.
         */
        @SerializedName("is_comment")
        var isComment = false
            private set

        @SerializedName("submit_times")
        var submitTimes = 0
            private set

        @SerializedName("course_name")
        var courseName: String? = null
            private set

        @SerializedName("classroom_id")
        var classroomId: Long = 0
            private set

        @SerializedName("classroom_title")
        var classroomTitle: String? = null
            private set

        /**
         * The row's gid, which stays 0 when absent.
         */
        @SerializedName("gid")
        var gid: Long = 0
            private set

        @SerializedName("voice_url")
        var audioUrl: String? = null
            private set

        @SerializedName("voice_time")
        var audioLength: Long = 0
            private set

        @SerializedName("on_time")
        var onTime: Long = 0
            private set

        @SerializedName("progress")
        var progress: Int = 0
            private set

        @SerializedName("total")
        var total: Int = 0
            private set

        /**
         * An Int here, while GetTasksResponse reads the same key as a Boolean, so a JSON true or
         * false would fail to parse in this class.
         */
        @SerializedName("is_vip")
        var isVip: Int = 0
            private set
    }
}
