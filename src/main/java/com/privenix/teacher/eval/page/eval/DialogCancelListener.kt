/*
 * On cancel, passes photoUrl to the supplied image loader, then dismisses the dialog held since
 * construction.
 */
package com.privenix.teacher.eval.page.eval

import android.app.Dialog
import android.content.DialogInterface

internal class DialogCancelListener(
    private val loadContentImg: (String) -> Unit,
    private val photoUrl: String,
    private val dialog: Dialog
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        loadContentImg(photoUrl)
        this.dialog.dismiss()
    }
}
