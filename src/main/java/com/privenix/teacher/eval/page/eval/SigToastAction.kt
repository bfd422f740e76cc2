/*
 * Shows a toast when invoked, using Toast.LENGTH_LONG when isLong is true and Toast.LENGTH_SHORT
 * otherwise.
 */
package com.privenix.teacher.eval.page.eval

import android.content.Context
import android.widget.Toast

class SigToastAction(
    private val context: Context,
    private val msg: String,
    private val isLong: Boolean
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(context, msg, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }
}
