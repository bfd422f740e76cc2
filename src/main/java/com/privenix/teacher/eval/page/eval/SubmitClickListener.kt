/*
 * Handles the submit button on the evaluation screen. It stops at unloaded content, stops an
 * ongoing recording instead of submitting, and rejects empty or too-short recordings. Otherwise a
 * dialog asks for a whole-task score and a words-clear flag. A coroutine on the fragment then runs
 * the end-marking step, submits the recording on the IO dispatcher and closes the screen. Loading
 * is shown before the coroutine and dismissed on both success and failure, and errors are logged
 * and toasted.
 */
package com.privenix.teacher.eval.page.eval

import android.view.View
import com.privenix.teacher.domain.WholeTaskScore
import com.privenix.teacher.eval.page.eval.component.record.AudioRecorder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SubmitClickListener(val fragment: EvaluationFragment) :
    View.OnClickListener {
    override fun onClick(v: View) {
        if (!fragment.viewModel.isContentInitialized()) {
            fragment.activity?.apply { toastMsg("作业未加载完成", false) }
                    ?: fragment.context?.apply { toastMsg("作业未加载完成", false) }
            return
        }
        // While recording, a click only moves the recorder to idle; a second click is needed to
        // submit.
        if (fragment.uiRecording) {
            fragment.audioRecorder.idle()
            return
        }
        val duration = fragment.audioRecorder.length
        // A zero length means nothing was recorded, so the click is ignored silently.
        if (duration == 0L) return
        if (duration < AudioRecorder.MIN_DURATION) {
            fragment.activity?.apply { toastMsg("录音小于最小时长(60秒)", false) }
                    ?: fragment.context?.apply { toastMsg("录音小于最小时长(60秒)", false) }
            return
        }

        WholeTaskScoreDialog.showWithNext(fragment.context!!) { score, isWordsClear ->
            if (fragment.fragmentManager == null) {
                // The fragment manager is null once the fragment is detached, which can happen
                // while the dialog is open; the toast then shows the lifecycle state.
                val content = "提交失败：state:${fragment.lifecycle.currentState}"
                fragment.activity?.apply { toastMsg(content, false) }
                        ?: fragment.context?.apply { toastMsg(content, false) }
                return@showWithNext
            }
            fragment.router.showLoading()
            fragment.launch {
                try {
                    // This step runs on the fragment's own coroutine context; the upload switches
                    // to IO only after it returns.
                    fragment.viewModel.markEndIfNeed(markEndAction(score, isWordsClear))
                    withContext(Dispatchers.IO) {
                        submitScoreOnIo(score, isWordsClear)
                    }
                    fragment.router.dismissLoading()
                    fragment.router.close()
                } catch (throwable: Throwable) {
                    fragment.logService.error(throwable)
                    fragment.router.dismissLoading()
                    val content = "提交异常，${throwable.message}"
                    fragment.activity?.apply { toastMsg(content, false) }
                            ?: fragment.context?.apply { toastMsg(content, false) }
                }
            }
        }
    }

    /** Hides the demo overlay once the open demo is closed before submitting. */
    private fun markEndAction(score: WholeTaskScore, isWordsClear: Boolean): () -> Unit =
            HideGifLayout(SubmitConfirm(SubmitConfirm.ScoreNext(this), score, isWordsClear))

    /**
     * The score is wrapped in the same SubmitConfirm chain as markEndAction. Any exception
     * propagates to the catch in onClick.
     */
    private suspend fun submitScoreOnIo(score: WholeTaskScore, isWordsClear: Boolean) =
            SubmitRecording(SubmitConfirm(SubmitConfirm.ScoreNext(this), score, isWordsClear)).submitRecording()
}
