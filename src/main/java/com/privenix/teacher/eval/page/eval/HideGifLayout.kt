/*
 * Callable that hides the flGif frame in the fragment reached through confirm.outer.outer, using
 * GONE so it takes no layout space.
 */
package com.privenix.teacher.eval.page.eval

import android.view.View
import android.widget.FrameLayout
import com.privenix.teacher.eval.R

internal class HideGifLayout(private val confirm: SubmitConfirm) : () -> Unit {
    override fun invoke() = hide()

    fun hide() {
        confirm.outer.outer.fragment.view!!.findViewById<FrameLayout>(R.id.flGif).visibility = View.GONE
    }
}
