/*
 * Wraps the evaluation endpoints and the shared upload service in suspend functions that await
 * each call and turn every reply into an ActionResult or DataResult. Exceptions thrown while
 * building, sending or parsing a request are caught and returned as Failure, so callers receive
 * them as values instead of having them thrown.
 */
package com.privenix.teacher.eval.data.service

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.privenix.teacher.base.BaseRepository
import com.privenix.teacher.domain.RealGift
import com.privenix.teacher.domain.SubmittingEval
import com.privenix.teacher.net.ApiException
import com.privenix.teacher.net.CommonRemoteService
import hx.infrastructure.collection.ActionResult
import hx.infrastructure.collection.DataResult
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

internal class EvalServiceDataSource(private val service: EvalService, private val commonRemoteService: CommonRemoteService) : BaseRepository() {
    /**
     * Translates the stored SubmittingEval into the request fields: the task id and the recording
     * length become strings, and a missing demoData is sent as an empty string.
     */
    suspend fun submitEvaluationInfo(token: String, info: SubmittingEval): ActionResult {
        return try {
            val gson = Gson()
            // giftInfo holds JSON text, and parsing it lets the gifts go out as a nested array
            // rather than as a quoted string. Malformed JSON throws here and the call ends in
            // Failure.
            val giftList: List<Any>? = info.giftInfo?.let {
                gson.fromJson<List<Any>>(it, object : TypeToken<List<Any>>() {}.type)
            }
            // The server expects clarity as 1 for clear and 2 otherwise.
            val clear = when (info.isWordsClear) {
                true -> 1
                else -> 2
            }
            val response = service.submitEvaluationInfoAsync(
                    SubmitEvaluationRequest(
                            token, info.taskId.toString(),
                            info.fullRecordLength.toString(), info.fullRecordOssUrl,
                            info.canvasData, info.demoData ?: "", info.isAdoptNewPhoto,
                            info.wholeScore, giftList, clear
                    )
            ).await()
            // Both 20000 and 40013 count as success. Any other code becomes an ApiException whose
            // message ends with the endpoint path.
            if (response.code == 20000 || response.code == 40013) ActionResult.Success
            else ActionResult.Failure(ApiException(response.code, "${response.errMsg ?: ""}\nurl: review/v1.1/task/evaluate_task"))
        } catch (e: Throwable) {
            ActionResult.Failure(e)
        }
    }


    /**
     * Only code 20000 yields the gift list, with each entry copied field by field into a RealGift
     * in the order the server sent them.
     */
    suspend fun getGiftList(token: String): DataResult<List<RealGift>> {
        return try {
            val reponse = service.getGiftListAsync(GetGiftListRequest(token)).await()
            if (reponse.code == 20000)
                DataResult.Success(reponse.data.map { item ->
                    RealGift(
                            item.name,
                            item.type,
                            item.url
                    )
                })
            else
                DataResult.Failure(ApiException(reponse.code, reponse.errMsg ?: ""))
        } catch (e: Throwable) {
            DataResult.Failure(e)
        }
    }


    suspend fun upload(filePath: String): DataResult<String> {
        return try {
            val file = File(filePath)
            // A missing file fails before any request is made, and the catch below turns this into
            // Failure.
            if (!file.exists()) {
                throw IllegalStateException("文件不存在")
            }
            // The body is labelled audio/mp3 whatever the file holds, and it is sent under the
            // form name file with the file's own name.
            val bodyFile = RequestBody.create(MediaType.parse("audio/mp3"), file)
            val part = MultipartBody.Part.createFormData("file", file.name, bodyFile)
            // The project part names the fixed folder that the upload goes to.
            val folder = RequestBody.create(MediaType.parse("text/plain"), "teacher/eval_audio/a")
            // There is no single PCM file to send (the recording is kept in pieces), so the pcm
            // part is an empty form field and the mp3 part carries the file.
            val pcm = MultipartBody.Part.createFormData("pcm", "")
            // the first parameter keeps its default value
            val response = commonRemoteService.uploadAsync(project = folder, pcmBody = pcm, mp3Body = part).await()
            // This service uses 200 as its success code, unlike the 20000 used by the eval
            // endpoints. A reply without a URL is a failure too.
            val url = response.data?.url
            if (response.code == 200 && url != null)
                DataResult.Success(url)
            else
                DataResult.Failure(ApiException(response.code, response.msg
                        ?: ""))
        } catch (e: Throwable) {
            DataResult.Failure(e)
        }

    }
}
