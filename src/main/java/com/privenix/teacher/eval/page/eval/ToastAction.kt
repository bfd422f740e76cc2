package com.privenix.teacher.eval.page.eval

import android.content.Context
import android.os.Handler
import android.widget.Toast

/**
 * Deferred toast with the context and message captured, so it can run later on the main looper.
 */
internal class ToastAction(
    val context: Context,
    val msg: String,
    val isLong: Boolean
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(
            context,
            msg,
            if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        )
            .show()
    }
}

// Shows the toast right away on the main thread, otherwise posts it to the main looper.
internal fun Context.toastMsg(msg: String, isLong: Boolean = false) {
    val action = ToastAction(this, msg, isLong)
    if (Thread.currentThread() == mainLooper.thread) {
        action.invoke()
    } else {
        // Toast must be created on the main thread, hence posting from other threads.
        Handler(mainLooper).post(ToastRunnable(action))
    }
}
