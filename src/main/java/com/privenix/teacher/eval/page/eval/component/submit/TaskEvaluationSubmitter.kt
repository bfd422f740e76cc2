/*
 * Runs audio evaluation submissions as a resumable, staged pipeline. Task ids are queued into a
 * bounded channel, and a single IO coroutine drains them one at a time. Each stored evaluation
 * records the last stage it reached. Each step saves its result and new stage before calling the
 * next step, so a retry picks up where a failure stopped. Failures set the isFailed flag and show
 * a toast. A successful run deletes the record and emits a listing-changed event.
 */
package com.privenix.teacher.eval.page.eval.component.submit

import android.media.MediaMetadataRetriever

import com.privenix.teacher.app.TaskListingChangedEvent
import com.privenix.teacher.component.IEvalSubmitter
import com.privenix.teacher.data.ITaskRepository
import com.privenix.teacher.data.IUserRepository
import com.privenix.teacher.domain.SubmittingEval
import com.privenix.teacher.domain.SubmittingStage
import com.privenix.teacher.eval.data.EvalRepository
import com.privenix.teacher.eval.page.eval.component.encode.Mp3Encoder

import hx.infrastructure.android.app.ToastMaker
import hx.infrastructure.android.lifecycle.LiveEventBus
import hx.infrastructure.collection.ActionResult
import hx.infrastructure.collection.DataResult
import hx.infrastructure.facility.ErrorInterceptor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class TaskEvaluationSubmitter private constructor(
    private val toastMaker: ToastMaker,
    private val userRepository: IUserRepository,
    private val taskRepository: ITaskRepository,
    private val evalRepository: EvalRepository,
    private val mp3Encoder: Mp3Encoder,
    private val errorInterceptor: ErrorInterceptor
) : IEvalSubmitter, CoroutineScope {

    companion object {
        /**
         * This is the only way to build the submitter, so every instance starts its consuming loop
         * exactly once.
         */
        fun newInstance(
            toastMaker: ToastMaker,
            userRepository: IUserRepository,
            taskRepository: ITaskRepository,
            evalRepository: EvalRepository,
            mp3Encoder: Mp3Encoder,
            errorInterceptor: ErrorInterceptor
        ) = TaskEvaluationSubmitter(
            toastMaker,
            userRepository,
            taskRepository,
            evalRepository,
            mp3Encoder,
            errorInterceptor
        ).apply { startLoop() }
    }

    /**
     * The coroutines launched here are children of this job. The context defaults them to Main, so
     * enqueue's coroutine runs on Main while the loop overrides to IO.
     */
    private val job = Job()
    /**
     * Holds up to 16 waiting ids. An id the loop has already received no longer counts, so a 17th
     * pending enqueue is rejected.
     */
    private val taskIdChannel = Channel<Long>(16)

    override val coroutineContext get() = job + Dispatchers.Main

    /**
     * Each access re-reads the repository's current user and throws if there is none.
     */
    private val user get() = userRepository.user!!
    private val uid get() = user.gid
    private val token get() = user.key

    /**
     * Returns at once; the clearing and queuing happen later in a coroutine.
     */
    override fun enqueue(taskId: Long) {
        launch { clearFailedAndQueue(taskId) }
    }

    private suspend fun clearFailedAndQueue(taskId: Long) {
        // The earlier failed flag is cleared before the id is queued, so a failure the loop marks
        // is never overwritten by this clearing.
        evalRepository.updateEval(uid, taskId) { isFailed = false }
        // offer does not suspend: it returns false instead of waiting for room.
        val accepted = taskIdChannel.offer(taskId)
        if (!accepted) toastMaker.toast("\u4e0a\u4f20\u961f\u5217\u5df2\u6ee1\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5",
            true)
        // Marking the rejected task failed again lets it be retried later.
        if (!accepted) evalRepository.updateEval(uid, taskId) { isFailed = true }
    }

    private fun startLoop() {
        launch(Dispatchers.IO) {
            // Ids are processed in the order they were accepted. Catching per task keeps the loop
            // alive after a failure.
            while (true) {
                val taskId = taskIdChannel.receive()
                try {
                    tryPerformSubmission(taskId)
                    // The event fires only when the whole pipeline returned without throwing.
                    LiveEventBus.with(TaskListingChangedEvent::class.java)
                        .emitEvent(TaskListingChangedEvent)
                } catch (error: Throwable) {
                    errorInterceptor.interceptError(error)
                    evalRepository.updateEval(uid, taskId) { isFailed = true }
                    toastMaker.toast("\u4e0a\u4f20\u5931\u8d25\uff1a${error.message}",
                        true)
                }
            }
        }
    }

    // Resumes the submission pipeline from the stage the evaluation last reached
    private suspend fun tryPerformSubmission(taskId: Long) {
        // A missing evaluation throws here and ends up in the loop's catch.
        val eval = evalRepository.getEval(uid, taskId).getOrThrow()
        // A stage other than these four skips every step and goes straight to deletion.
        when (eval.stage) {
            SubmittingStage.BEGIN -> encodeFile(eval)
            SubmittingStage.ENCODED -> uploadFileToOss(eval)
            SubmittingStage.RECORD_UPLOADED -> submitEvaluationInfo(eval)
            SubmittingStage.INFO_POSTED -> recommendTask(eval)
        }
        // This is reached only on success, so a stored record survives only for failed tasks.
        evalRepository.deleteEval(eval.taskId, uid)
    }

    private suspend fun encodeFile(eval: SubmittingEval) {
        // The stored piece paths are joined by semicolons; the encoder merges them into one file
        // and returns its path.
        val path = mp3Encoder.encoding(eval.recordPiecePaths.split(";"))
        val durationMetadata = MediaMetadataRetriever().run {
            // The duration comes back as a string of milliseconds and is parsed with toLong(), so
            // a missing or non-numeric value throws and the task is marked failed. The retriever is
            // released also when the file cannot be opened.
            try {
                setDataSource(path)
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            } finally {
                release()
            }
        }
        // For example, if the upload below fails, ENCODED is already saved, and the next enqueue
        // starts at uploadFileToOss.
        uploadFileToOss(evalRepository.updateEval(uid, eval.taskId) {
            stage = SubmittingStage.ENCODED
            fullRecordPath = path
            fullRecordLength = durationMetadata.toLong()
        }.getOrThrow())
    }

    private suspend fun uploadFileToOss(eval: SubmittingEval) {
        // A Failure result is rethrown, which leaves the stage at ENCODED.
        val result = evalRepository.service.upload(eval.fullRecordPath)
        val url = when (result) {
            is DataResult.Success -> result.data
            is DataResult.Failure -> throw result.throwable
        }
        submitEvaluationInfo(evalRepository.updateEval(uid, eval.taskId) {
            stage = SubmittingStage.RECORD_UPLOADED
            fullRecordOssUrl = url
        }.getOrThrow())
    }

    private suspend fun submitEvaluationInfo(eval: SubmittingEval) {
        val result = evalRepository.service.submitEvaluationInfo(token, eval)
        if (result is ActionResult.Failure) throw result.throwable
        // Recommended evaluations move through INFO_POSTED to recommendTask. Others are marked
        // DONE directly.
        if (eval.recommended) recommendTask(evalRepository.updateEval(uid, eval.taskId) {
            stage = SubmittingStage.INFO_POSTED
        }.getOrThrow())
        else evalRepository.updateEval(uid, eval.taskId) { stage = SubmittingStage.DONE }.getOrThrow()
    }

    private suspend fun recommendTask(eval: SubmittingEval) {
        val result = taskRepository.recommendTask(token, eval.taskId)
        // Only a success sets DONE. A failure throws with the stage still at INFO_POSTED, so a
        // retry only repeats the recommendation.
        if (result is ActionResult.Success) evalRepository.updateEval(uid, eval.taskId) {
            stage = SubmittingStage.DONE
        }.getOrThrow()
        else if (result is ActionResult.Failure) throw result.throwable
    }
}
