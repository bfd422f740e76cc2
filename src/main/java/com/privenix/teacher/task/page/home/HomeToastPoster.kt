/*
 * Adapts a toast function to Runnable so that a Handler can post it.
 */
package com.privenix.teacher.task.page.home

internal class HomeToastPoster(private val toast: Function0<Unit>) : Runnable {

    override fun run() {
        toast()
    }

}
