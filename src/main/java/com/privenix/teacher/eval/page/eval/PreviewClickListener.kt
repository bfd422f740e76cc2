package com.privenix.teacher.eval.page.eval

import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Stops a running recording, or builds the preview from the recorded segments.
 */
internal class PreviewClickListener(private val fragment: EvaluationFragment) : View.OnClickListener {
    override fun onClick(view: View) {

        // While recording, a tap only stops the recorder; building the preview needs a second tap
        // once recording has ended.
        if (fragment.uiRecording) {

            fragment.audioRecorder.idle()

        } else {

            // No recorded begin/end pairs means there is nothing to preview, so the user gets a
            // toast and no loading state is shown.
            if (fragment.audioRecorder.beginEndPairs.isEmpty()) {

                // Activity is preferred, with the fragment context as fallback; if both are null
                // the fragment is detached and the toast is skipped.
                val context: Context? = fragment.activity ?: fragment.context
                if (context != null) {
                    val showToast = { Toast.makeText(context, "没有数据，请先点评", Toast.LENGTH_SHORT).show() }
                    // Toasts must be shown on the main thread
                    if (Thread.currentThread() == context.mainLooper.thread) {
                        showToast()
                    } else {
                        Handler(context.mainLooper).post { showToast() }
                    }
                }
            } else {

                // The loading indicator is raised before the coroutine starts, so it is visible
                // for the whole of ReviewOpener.open.
                fragment.router.showLoading("生成预览...")

                fragment.launch(Dispatchers.Main) {
                    ReviewOpener(fragment).open()
                }
            }
        }
    }
}
