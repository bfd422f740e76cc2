/*
 * On click, passes photoUrl to the supplied image loader and then dismisses the dialog.
 */
package com.privenix.teacher.eval.page.eval

import android.app.Dialog
import android.view.View

internal class PhotoDialogClickListener(
    private val loadContentImg: (String) -> Unit,
    private val photoUrl: String,
    private val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        loadContentImg(photoUrl)
        dialog.dismiss()
    }
}
