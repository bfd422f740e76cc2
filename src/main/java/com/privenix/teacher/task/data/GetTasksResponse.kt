/*
 * Gson model of a paged task-list reply. It carries a status code, the page's items, a page count
 * and a more-pages flag. Each Task row holds the submitter's profile, the submission's media and
 * timing, and its course, classroom and homework ids. Missing keys keep their defaults, and a key
 * whose JSON type differs from the declared Kotlin type makes Gson fail the whole parse.
 */
package com.privenix.teacher.task.data

import com.google.gson.annotations.SerializedName

class GetTasksResponse {
    @SerializedName("code")
    var code = 0
        private set

    /**
     * Nullable, so a reply without items gives null rather than an empty list; callers must handle
     * both.
     */
    @SerializedName("items")
    var tasks: List<Task>? = null
        private set

    /**
     * Read as given and stays 0 when absent; nothing here derives it from the number of tasks.
     */
    @SerializedName("pageCount")
    var pageCount = 0
        private set

    /**
     * An Int rather than a Boolean, so callers compare it with a number, for example non-zero
     * meaning more pages; a JSON true or false here fails to parse.
     */
    @SerializedName("has_more")
    var hasMore = 0
        private set

    /**
     * Unlike GetUnevaluatedTasksResponse.Task, this one also has course_id, homework_id and evaluated, and
     * types recommended and is_vip as Boolean.
     */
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

        /**
         * A Boolean here; Gson rejects a numeric value for this key, which is why
         * GetUnevaluatedTasksResponse reads it as an Int.
         */
        @SerializedName("recommended")
        var recommended = false
            private set

        @SerializedName("lesson_name")
        var lessonName: String? = null
            private set

        /**
         * A Long number here, while GetTaskDetailsResponse reads its submission time as a String.
         */
        @SerializedName("submit_time")
        var submitTime: Long = 0
            private set

        /**
         * Boolean, so the JSON must send true or false; a numeric is_comment would fail to parse.
         */
        @SerializedName("is_comment")
        var isComment = false
            private set

        @SerializedName("submit_times")
        var submitTimes = 0
            private set

        @SerializedName("course_id")
        var courseId: Long = 0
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

        @SerializedName("gid")
        var gid: Long = 0
            private set

        @SerializedName("voice_url")
        var audioUrl: String? = null
            private set

        /**
         * A Long defaulting to 0; its unit is not fixed by this code.
         */
        @SerializedName("voice_time")
        var audioLength: Long = 0
            private set

        @SerializedName("on_time")
        var onTime: Long = 0
            private set

        @SerializedName("homework_id")
        var homeworkId: Long = 0
            private set

        @SerializedName("progress")
        var progress: Int = 0
            private set

        @SerializedName("total")
        var total: Int = 0
            private set

        /**
         * Numeric while is_vip beside it is Boolean, so each key must arrive in its declared JSON
         * type.
         */
        @SerializedName("evaluated")
        var evaluated: Int = 0
            private set

        /**
         * A numeric is_vip would fail here, because Gson's boolean reader does not accept numbers.
         */
        @SerializedName("is_vip")
        var isVip: Boolean = false
            private set
    }
}
