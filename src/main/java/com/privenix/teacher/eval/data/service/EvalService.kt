/*
 * Declares the two POST endpoints used for evaluation, one to submit a review and one to fetch
 * gifts, each returning a Deferred reply.
 */
package com.privenix.teacher.eval.data.service

import kotlinx.coroutines.Deferred
import retrofit2.http.Body
import retrofit2.http.POST

interface EvalService {
    @POST("review/v1.1/task/evaluate_task")
    fun submitEvaluationInfoAsync(@Body request: SubmitEvaluationRequest): Deferred<SubmitEvaluationResponse>

    @POST("review/get/gift")
    fun getGiftListAsync(@Body request: GetGiftListRequest): Deferred<GetGiftListReponse>
}
