/*
 * Dialog fragment base that shows its content in a BottomDialog with the action sheet style by
 * default. Passing false to the constructor keeps the standard dialog from the superclass.
 */
package com.privenix.teacher.base

import android.app.Dialog
import android.os.Bundle
import hx.infrastructure.R
import hx.infrastructure.android.app.BottomDialog
import hx.infrastructure.coroutine.ScopedDialogFragment

abstract class BaseDialogFragment(private val isBottomDialog: Boolean = true) :
    ScopedDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return if (isBottomDialog)
            BottomDialog(requireContext(), R.style.ActionSheetDialogStyle)
        else
            super.onCreateDialog(savedInstanceState)
    }

}
