package com.privenix.teacher.task.page.home

import android.content.Context
import android.widget.Toast

/**
 * Shows a toast when invoked; it must be invoked on the main thread.
 */
class ShowToastAction3(private val context: Context, private val msg: String, private val isLong: Boolean) : () -> Unit {

    override fun invoke() {
        Toast.makeText(context, msg, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

}
