package com.privenix.teacher.task.data

import com.google.gson.annotations.SerializedName

/**
 * Body of the skip call: the token under key and the task id under gid.
 */
class SkipTaskRequest internal constructor(
    @SerializedName("key") private val token: String,
    @SerializedName("gid") private val taskId: Long
)
