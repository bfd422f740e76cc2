/*
 * View click listener that forwards each click to showPostscript and ignores the view.
 */
package com.privenix.teacher.eval.page.eval

import android.view.View

internal class PostscriptClickListener(private val showPostscript:() -> Unit) :View.OnClickListener {
    override fun onClick(view: View) {
        showPostscript()
    }
}
