/*
 * Gson body for evaluate_task. The fields are private, so they are only read through
 * serialization. The task id and the recording length arrive as strings, clarity arrives as 1 or
 * 2, and gifts arrive as a parsed list or null.
 */
package com.privenix.teacher.eval.data.service

import com.google.gson.annotations.SerializedName

class SubmitEvaluationRequest internal constructor(
        @SerializedName("key") private val key: String,
        @SerializedName("gid") private val gid: String,
        @SerializedName("voice_time") private val audioLength: String,
        @SerializedName("path") private val audioOssPath: String,
        @SerializedName("canvas_n") private val canvasData: String,
        @SerializedName("play_time") private val demoData: String,
        @SerializedName("replace") private val replace: Boolean,
        @SerializedName("score") private val score: Int,
        @SerializedName("gift") private val gifts: List<Any>?,
        @SerializedName("clarity") private val clarity: Int
)
