package com.privenix.teacher.task.data

import com.google.gson.annotations.SerializedName

/**
 * Body of the ignore call. The token goes out under key and the task id under gid, as in the eval
 * requests; reason is the label of the chosen option.
 */
class IgnoreTaskRequest internal constructor(
    @SerializedName("gid") private val taskId: Long,
    @SerializedName("key") private val token: String,
    @SerializedName("reason") private val reason: String
)
