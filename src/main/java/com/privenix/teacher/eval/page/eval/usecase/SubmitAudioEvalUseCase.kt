/*
 * Turns a finished audio evaluation into a stored SubmittingEval, queues it for upload by task id,
 * signals that the next task can start, and logs how long the evaluation took. The eval carries no
 * drawing or demo data, and its whole score is taken from WholeTaskScore(-1). Nullable task and
 * child text fields are stored as empty strings.
 */
package com.privenix.teacher.eval.page.eval.usecase

import com.privenix.teacher.app.NextTaskEvent
import com.privenix.teacher.base.UseCaseNoR
import com.privenix.teacher.component.IEvalSubmitter
import com.privenix.teacher.data.IEvalRepository
import com.privenix.teacher.data.IUserRepository
import com.privenix.teacher.domain.SubmittingEval
import com.privenix.teacher.domain.TaskDetails
import com.privenix.teacher.domain.UserTypeFilter
import com.privenix.teacher.domain.WholeTaskScore
import hx.infrastructure.android.lifecycle.LiveEventBus
import hx.infrastructure.collection.ActionResult
import hx.infrastructure.facility.LogService

class SubmitAudioEvalUseCase (
        private val userRepository: IUserRepository,
        private val evalRepository: IEvalRepository,
        private val evalSubmitter: IEvalSubmitter,
        private val logService: LogService
) : UseCaseNoR<SubmitAudioEvalUseCase.P>() {

    /**
     * Input for one submission: audioPiecesPaths and sectionsDividers pass through unchanged as
     * strings, and timestampEvalBegin is the wall-clock start used for the elapsed-time metric.
     */
    data class P(
            val task: TaskDetails.Task,
            val child: TaskDetails.User,
            val isWordsClear: Boolean,
            val audioPiecesPaths: String,
            val sectionsDividers: String,
            val timestampEvalBegin: Long
    )


    override suspend fun doExecute(p: P): ActionResult {
        /**
         * Throws NullPointerException when the repository has no user, before anything is stored
         * or queued.
         */
        val user = userRepository.user!!

        // create evals
        val eval = SubmittingEval(
                teacherId = user.gid,
                taskId = p.task.gid,
                classroomId = p.task.classroomId,
                userType = UserTypeFilter.Cont.fromBoolean(p.child.isVip),
                submitTime = p.task.submitTime,
                photoUrl = p.task.photoUrl ?: "",
                childName = p.child.userName ?: "",
                courseName = p.task.courseName ?: "",
                lessonName = p.task.lessonName ?: "",
                wholeScore = WholeTaskScore(-1).value,
                recordPiecePaths = p.audioPiecesPaths,
                // an audio-only evaluation: no drawing, demos, recommendation or new photo
                canvasData = "",
                demoData = null,
                recommended = false,
                isAdoptNewPhoto = false,
                sectionsDividers = p.sectionsDividers,
                isWordsClear = p.isWordsClear
        )

        evalRepository.insertEval(eval)
        /**
         * Enqueue follows insertEval so the submitter can find the stored eval by task id.
         */
        evalSubmitter.enqueue(p.task.gid)

        /**
         * Listeners of NextTaskEvent are told to move on right after the enqueue call returns,
         * without waiting for anything further.
         */
        LiveEventBus.with(NextTaskEvent::class.java).emitEvent(NextTaskEvent)

        /**
         * Milliseconds since the evaluation began, narrowed to Int; e.g. a start 90000 ms ago logs
         * 90000.
         */
        val elapsed = (System.currentTimeMillis() - p.timestampEvalBegin).toInt()
        logService.eventValue ("td_event_reviewer_submit",
                mapOf("teacher_id" to user.gid.toString()),
                elapsed
        )
        /**
         * No failure result is produced here; any error leaves as an exception from one of the
         * calls above.
         */
        return ActionResult.Success
    }
}
