/*
 * Dialog button listener that dismisses its dialog, ignoring which button was clicked.
 */
package com.privenix.teacher.eval.page.eval

import android.content.DialogInterface

internal object PostscriptDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
