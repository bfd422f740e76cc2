/*
 * Wraps a function as a Runnable so toastMsg can post it.
 */
package com.privenix.teacher.eval.page.eval

internal class ToastRunnable(val toast: () -> Unit) : Runnable {
    override fun run() {
        toast.invoke()
    }
}
