/*
 * Gson model for a task count, which reads 0 when the key is absent.
 */
package com.privenix.teacher.task.data

import com.google.gson.annotations.SerializedName

class GetTaskCountResponse {
    @SerializedName("count")
    var count = 0
        private set
}
