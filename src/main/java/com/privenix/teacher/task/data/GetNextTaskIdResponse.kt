/*
 * Gson model of a reply code plus the next task gid, which stays 0 if absent.
 */
package com.privenix.teacher.task.data

import com.google.gson.annotations.SerializedName

class GetNextTaskIdResponse {
    @SerializedName("code")
    var code = 0
        private set

    @SerializedName("next_gid")
    var gid: Long = 0
        private set
}
