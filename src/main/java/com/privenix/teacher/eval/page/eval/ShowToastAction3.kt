package com.privenix.teacher.eval.page.eval

import android.content.Context
import android.widget.Toast

class ShowToastAction3(private val context: Context, private val msg: String, private val isLong: Boolean) : () -> Unit {
    override fun invoke() = show()

    /**
     * Toast.makeText needs a Looper thread, normally the main thread.
     */
    fun show() = Toast.makeText(context, msg, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
}
