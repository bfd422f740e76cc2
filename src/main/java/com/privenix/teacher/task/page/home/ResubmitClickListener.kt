/*
 * Confirmation-dialog handler that restarts the upload of each listed evaluation, tells the user
 * which task ids were restarted and then closes the dialog.
 */
package com.privenix.teacher.task.page.home

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.widget.Toast
import com.privenix.teacher.domain.SubmittingEval
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ResubmitClickListener(
    private val outer: HomeFragmentViewCreatedAction,
    private val scope: CoroutineScope,
    private val evaluations: List<SubmittingEval>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // 重新启动上传作业
        evaluations.forEach { item ->
            scope.launch {
                // Each item gets its own coroutine and none is awaited, so the toast and dismiss
                // below go ahead without waiting for the enqueues.
                outer.fragment.submitter.enqueue(item.taskId)
            }
        }
        // Ids are joined with a full-width comma, so tasks 3 and 7 give "3，7".
        val ids = evaluations.map { it.taskId }.joinToString("，") { it.toString() }
        // 提示用户重启上传作业的结果
        run {
            val msg = "以下作业ID $ids 重新启动上传。"
            // Prefers the activity and falls back to the fragment's context; with neither, no
            // toast is shown.
            val context: Context? = outer.fragment.run { activity ?: context }
            if (context != null) {
                // 在主线程上显示提示
                val showToast = { Toast.makeText(context, msg, Toast.LENGTH_LONG).show() }
                // The toast is shown directly on the main thread, and from any other thread it is
                // posted to the main looper.
                if (Thread.currentThread() == context.mainLooper.thread) {
                    showToast()
                } else {
                    Handler(context.mainLooper).post { showToast() }
                }
            }
        }
        // 关闭确认窗口
        dialog.dismiss()
    }
}
