package com.privenix.teacher.eval.page.eval

/**
 * Wraps a toast lambda as a Runnable, e.g. for Handler.post.
 */
class ShowToastRunnable6(private val toast: () -> Unit) : Runnable {
    override fun run() = toast()
}
