/*
 * Wraps a no-argument function as a Runnable that calls it on run.
 */
package com.privenix.teacher.eval.page.eval

class SigToastRunnable(private val action: () -> Unit) : Runnable {
    override fun run() = action()
}
