/*
 * Wraps a toast message as a callable that displays it each time it is invoked.
 */
package com.privenix.teacher.task.page.home

import android.content.Context
import android.widget.Toast

internal class HomeToastAction(private val context: Context, private val message: String, private val isLong: Boolean) : Function0<Unit> {

    private fun show() {
        // An isLong of false gives LENGTH_SHORT.
        Toast.makeText(context, message, if(isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    override fun invoke() = show()

}
