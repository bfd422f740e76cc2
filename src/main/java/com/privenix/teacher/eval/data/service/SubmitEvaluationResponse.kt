/*
 * Reply to evaluate_task; the JSON msg field is read into errMsg.
 */
package com.privenix.teacher.eval.data.service

import com.google.gson.annotations.SerializedName

class SubmitEvaluationResponse internal constructor(
        @SerializedName("code") val code: Int,
        @SerializedName("msg") val errMsg: String?
)
