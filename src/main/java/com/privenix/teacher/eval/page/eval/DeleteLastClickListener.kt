/*
 * Handles the delete-last button: while recording it only stops the recorder; otherwise, if any
 * begin/end pair exists, it asks for confirmation and calls the fragment's undo on OK.
 */
package com.privenix.teacher.eval.page.eval

import android.view.View
import androidx.annotation.ColorInt
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import hx.infrastructure.R

/** 录音中则停止录音，否则确认后删除上一段录音 */
internal class DeleteLastClickListener(private val fragment: EvaluationFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        if (fragment.uiRecording) {
            fragment.audioRecorder.idle()
            return
        }

        // With no recorded segments there is nothing to delete, so no dialog is shown.
        if (fragment.audioRecorder.beginEndPairs.isEmpty()) return

        val builder = AlertDialog.Builder(fragment.activity!!)
                .setTitle("提示")
                .setMessage("确定要删除上一段录音吗？")
                .setPositiveButton("确定") { _, _ -> fragment.undo() }
                .setNegativeButton("取消") { dialog, _ -> dialog.dismiss()}

        val dialog = builder.create()
        // Buttons can be fetched only after show(), so they are coloured afterwards; the null-safe
        // calls skip any absent button, such as the unset neutral one.
        dialog.show()
        @ColorInt val alert_dialog_positive = ResourcesCompat.getColor(dialog.context.resources, R.color.alert_dialog_positive, null)
        @ColorInt val black3 = ResourcesCompat.getColor(dialog.context.resources, R.color.black3, null)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(alert_dialog_positive)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(black3)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(black3)
    }
}
