/*
 * Submits a finished evaluation: the canvas oval metadata, the recorder's segments, paths and
 * length, and the confirm scores all go to the view model's submit.
 */
package com.privenix.teacher.eval.page.eval

import com.privenix.teacher.eval.R
import com.privenix.teacher.eval.page.eval.widget.CanvasView

internal class SubmitRecording(private val confirm: SubmitConfirm) {
    suspend fun submitRecording() {
        confirm.outer.outer.fragment.viewModel.submit(
                confirm.outer.outer.fragment.view!!.findViewById<CanvasView>(R.id.canvasView).ovalsMetadata(),
                confirm.outer.outer.fragment.audioRecorder.beginEndPairs,
                confirm.outer.outer.fragment.audioRecorder.getRecordPaths(),
                confirm.outer.outer.fragment.audioRecorder.length,
                confirm.wholeScore,
                confirm.isWordsClear
        )

        // Reached only once the suspending submit returns; if it throws, neither the upload event
        // nor the next task happens.
        confirm.outer.outer.fragment.logService.event("td_event_audio_upload")
        confirm.outer.outer.fragment.eventBus.nextTask()
    }
}
