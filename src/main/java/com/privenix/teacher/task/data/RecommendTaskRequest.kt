package com.privenix.teacher.task.data

import com.google.gson.annotations.SerializedName

/**
 * Body of the recommend call. The task id is sent as a decimal string under gid, as the evaluation
 * request does.
 */
class RecommendTaskRequest internal constructor(
    @SerializedName("key") private val token: String,
    @SerializedName("gid") private val taskId: String
)
