package com.privenix.teacher.eval.page.eval

/**
 * Wraps the toast action so Handler.post can run it.
 */
internal class ToastRunnable(private val action:(() -> Unit)):Runnable {
    override fun run() {
        action()
    }
}
