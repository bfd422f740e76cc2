package com.privenix.teacher.task.page.home

/**
 * Wraps a toast action so it can be posted to a Handler.
 */
class PostToastRunnable10(private val toast: () -> Unit) : Runnable {

    override fun run() {
        toast.invoke()
    }

}
