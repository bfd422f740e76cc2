package com.privenix.teacher.task.page.detail

import android.view.View

/** Hides the view and gives up its space in the layout. */
internal fun View.gone() {
    visibility = View.GONE
}

/**
 * Shows the view and takes back its space in the layout.
 */
internal fun View.visible() {
    visibility = View.VISIBLE
}
