/*
 * Binds one row of a list of evaluations still being submitted. bind fills the labels, loads the
 * photo through Glide, and wires the delete and retry buttons. The row shows either an error text
 * with a retry button or a progress bar scaled from the upload stage. Pressing retry switches the
 * row to progress before it calls doRetry. unBind clears the image and both listeners so a
 * recycled row keeps nothing from the previous evaluation.
 */
package com.privenix.teacher.task.page.home

import android.annotation.SuppressLint
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.privenix.teacher.domain.SubmittingEval
import com.privenix.teacher.domain.SubmittingStage
import com.privenix.teacher.domain.UserTypeFilter
import com.privenix.teacher.task.R

class MainSubmittingTaskHolder(
    private val doDelete: (Long) -> Unit,
    private val doRetry: ((Long) -> Unit)?,
    root: View,
) : RecyclerView.ViewHolder(root) {
    @SuppressLint("SetTextI18n")
    fun bind(evaluation: SubmittingEval) = itemView.apply {
        // A VIP user type gets the yellow background and "VIP" text, and any other type gets the
        // blue background and the other label.
        val isVip = UserTypeFilter.fromNonNullInt(evaluation.userType).isVip()
        // The !! throws if the drawable resource cannot be loaded.
        findViewById<TextView>(R.id.tvVip).background =
            ResourcesCompat.getDrawable(resources, if (isVip) R.drawable.bg_yellow else R.drawable.bg_blue, null)!!
        findViewById<TextView>(R.id.tvVip).text = if (isVip) "VIP" else "体验"
        findViewById<TextView>(R.id.tvName).text = evaluation.childName
        findViewById<TextView>(R.id.tvCourse).text = "${evaluation.courseName}：${evaluation.lessonName}"
        findViewById<TextView>(R.id.tvTaskId).text = "ID：${evaluation.taskId}"

        Glide.with(findViewById<ImageView>(R.id.ivTask))
            .load(evaluation.photoUrl)
            .fitCenter()
            .into(findViewById<ImageView>(R.id.ivTask))

        // Each listener captures this evaluation's taskId, and every bind replaces both listeners.
        findViewById<Button>(R.id.btnDelete).setOnClickListener { doDelete(evaluation.taskId) }
        // The row is switched to the progress state locally, without waiting for a new bind from
        // the adapter.
        findViewById<Button>(R.id.btnRetry).setOnClickListener {
            findViewById<TextView>(R.id.tvError).isVisible = false
            findViewById<Button>(R.id.btnRetry).isVisible = false
            findViewById<ProgressBar>(R.id.progressBar).apply {
                isVisible = true
                // Stage is scaled to the bar's max; with max 100, stage 2 and DONE 5, progress is
                // 40.
                progress = ((max * evaluation.stage).toFloat() / SubmittingStage.DONE).toInt()
            }
            // With a null doRetry, the click only changes the row's views.
            doRetry?.invoke(evaluation.taskId)
        }

        // Both branches set all three views, so a recycled row never keeps the previous row's
        // error or progress state.
        if (evaluation.isFailed) {
            findViewById<TextView>(R.id.tvError).isVisible = true
            findViewById<Button>(R.id.btnRetry).isVisible = true
            findViewById<ProgressBar>(R.id.progressBar).isVisible = false
        } else {
            findViewById<TextView>(R.id.tvError).isVisible = false
            findViewById<Button>(R.id.btnRetry).isVisible = false
            findViewById<ProgressBar>(R.id.progressBar).apply {
                isVisible = true
                // The float division keeps fractional steps before truncating: with max 100, stage
                // 3 and DONE 5, progress is 60.
                progress = ((max * evaluation.stage).toFloat() / SubmittingStage.DONE).toInt()
            }
        }
    }

    fun unBind() = itemView.apply {
        findViewById<ImageView>(R.id.ivTask).setImageDrawable(null)
        findViewById<Button>(R.id.btnDelete).setOnClickListener(null)
        findViewById<Button>(R.id.btnRetry).setOnClickListener(null)
    }
}
