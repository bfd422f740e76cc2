/*
 * Reacts to list-loading state changes. Any Success or Failure stops the swipe-refresh spinner,
 * and a Failure also builds a toast action from its message. That action is called directly on the
 * main thread, or wrapped and posted through a main-looper Handler from any other thread.
 */
package com.privenix.teacher.task.page.home

import android.os.Handler
import androidx.lifecycle.Observer
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.privenix.teacher.task.R
import hx.infrastructure.android.lifecycle.LiveObserveBlock
import hx.infrastructure.collection.ActionState

internal class UnevaluatedStateObserver<T>(private val block: LiveObserveBlock,
                                           private val fragment: HomeFragment
) : Observer<T> {

    override fun onChanged(t: T) {
        // Other states leave the spinner running. The fragment must have a view here, or view!!
        // throws.
        if(t is ActionState.Success || t is ActionState.Failure) {
            val view = fragment.view!!
            val swipeFresh = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            swipeFresh.isRefreshing = false
        }
        // A Failure whose message is exactly this cancellation text gets no toast.
        if(t is ActionState.Failure && t.throwable.message != "Job was cancelled") {
            // A Failure with no message falls back to a fixed text.
            val msg = t.throwable.message ?: "查询未点评列表失败"
            val ctx = fragment.activity ?: fragment.context
            if (ctx != null) {
                val toast = ShowToastAction(ctx, msg, false)
                // Toasts must be shown on the main thread
                val isMainThread = Thread.currentThread() == ctx.mainLooper.thread
                if(isMainThread) {
                    toast()
                } else {
                    Handler(ctx.mainLooper).post(PostToastRunnable(toast))
                }
            }
        }
    }

}
