/*
 * Handler callback that turns recorder signal codes into UI updates and toasts on an
 * EvaluationFragment. Each message's what value is classified once, and the matching action runs
 * inside ensureLifecycle. The error, maximum-length and unrecognised branches also return the
 * recorder to idle. A private showToast helper shows the toast at once on the main thread, or
 * posts it to the main looper from any other thread.
 */
package com.privenix.teacher.eval.page.eval

import android.os.Handler
import android.os.Message
import androidx.fragment.app.Fragment
import com.privenix.teacher.eval.page.eval.component.record.AudioRecorder
import hx.infrastructure.android.lifecycle.ensureLifecycle

internal class SigCallback(private val fragment: EvaluationFragment) : Handler.Callback {
    override fun handleMessage(msg: Message): Boolean {
        val isIdle = msg.what == AudioRecorder.SIG_IDLE
        val isStartRecord = msg.what == AudioRecorder.SIG_RECORDING
        val isAudioError = msg.what == 3
        val isMaxSize = msg.what == 4
        val isLessAudio = msg.what == 5

        fragment.ensureLifecycle {
            when {
                isIdle -> fragment.uiStopRecord()
                isStartRecord -> fragment.uiStartRecord()
                isAudioError -> {
                    fragment.audioRecorder.idle()
                    fragment.uiStopRecord()
                    val obj = msg.obj
                    // A null obj gets a generic hint. A Throwable is printed, and its message is
                    // shown, or its canonical class name when the message is null.
                    if (obj == null) {
                        fragment.showToast("录音失败。\n请关闭其他录音软件（比如浏览器录音）后重试。")
                    } else if (obj is Throwable) {
                        obj.printStackTrace()
                        fragment.showToast("录音失败。${obj.message ?: obj.javaClass.canonicalName}")
                    } else {
                        fragment.showToast("录音失败。Oops")
                    }
                }
                isMaxSize -> {
                    fragment.audioRecorder.idle()
                    fragment.showToast("录音已达最大时长(300秒)", isLong = true)
                }
                isLessAudio -> fragment.showToast("检测到录音音量过低，请检查设备状况。")
                else -> {
                    fragment.audioRecorder.idle()
                    fragment.uiStopRecord()
                    fragment.showToast("未知录音信号，暂停录音。")
                }
            }
        }
        // Returns true for every code, so each message counts as handled here.
        return true
    }

}

// 在主线程弹出提示；不在主线程时投递到主线程
private fun Fragment.showToast(msg: String, isLong: Boolean = false) {
    // Uses the activity first, then the context, and shows nothing if both are null.
    val c = activity ?: context ?: return
    val action = ToastAction(c, msg, isLong)
    if (Thread.currentThread() == c.mainLooper.thread) {
        action()
    } else {
        Handler(c.mainLooper).post(ToastRunnable(action))
    }
}
