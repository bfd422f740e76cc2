/*
 * Gson model of a classroom-list reply. Gson fills the fields through reflection despite the
 * private setters, and any missing key keeps its default, so an absent list stays null.
 */
package com.privenix.teacher.task.data

import com.google.gson.annotations.SerializedName

class GetMyChargedClassroomsResponse {
    @SerializedName("code")
    var code = 0
        private set

    @SerializedName("classrooms")
    var classroom: List<Classroom>? = null
        private set

    class Classroom {
        @SerializedName("gid")
        var gid: Long = 0
            private set

        @SerializedName("count")
        var count: Int = 0
            private set

        @SerializedName("title")
        var title: String? = null
            private set
    }
}
