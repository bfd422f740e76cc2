/*
 * Loads every stored eval for the current user with the widest filters. If any exist, it marks all
 * of them failed and asks whether to retry. run is a suspend function, so it must be called from a
 * coroutine; the given scope goes to ResubmitClickListener for the resubmission. A load failure is
 * only printed, and an empty result shows nothing.
 */
package com.privenix.teacher.task.page.home

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import com.privenix.teacher.data.IEvalRepository
import com.privenix.teacher.domain.ClassroomFilter
import com.privenix.teacher.domain.DateFilter
import com.privenix.teacher.domain.OrderFilter
import com.privenix.teacher.domain.SubmittingEval
import com.privenix.teacher.domain.UserTypeFilter
import hx.infrastructure.R
import hx.infrastructure.collection.DataResult
import kotlinx.coroutines.CoroutineScope
import org.koin.android.ext.android.inject

class RetryFailedEvals(private val fragment: HomeFragment) {

    suspend fun run(scope: CoroutineScope) {
        // Koin resolves the repository lazily, on its first use in the next statement.
        val repository by fragment.inject<IEvalRepository>()
        val evalsInDb = repository.getEvals(
            fragment.viewModel.user.gid,
            DateFilter.Cont.ALL,
            OrderFilter.Cont.NEWEST_FIRST,
            UserTypeFilter.Cont.ALL.toNonNullInt(),
            ClassroomFilter.ALL
        )
        if (evalsInDb is DataResult.Failure) {
            evalsInDb.throwable.printStackTrace()
            return
        }
        // Every eval returned by the query is treated as a failed upload.
        val failedEvals = (evalsInDb as DataResult.Success<List<SubmittingEval>>).data
        if (failedEvals.isEmpty()) return

        // All evals are marked failed before the dialog appears, so choosing Cancel still leaves
        // them marked failed.
        repository.markAllEvalAsFailed()
        val dialog = AlertDialog.Builder(fragment.requireActivity())
            .setTitle("提示")
            .setMessage(failedEvals.size.toString() + " 个点评上传失败，点击\"重试\"，重启上传。")
            .setPositiveButton("重试", ResubmitClickListener(HomeFragmentViewCreatedAction(fragment), scope, failedEvals))
            .setNegativeButton("取消", DismissClickListener).create()
        dialog.show()

        // The button colours match the classroom dialog: positive uses alert_dialog_positive, the
        // others use black3. They are applied after show(), and missing buttons are skipped.
        val positiveColor = ResourcesCompat.getColor(dialog.context.resources, R.color.alert_dialog_positive, null)
        val otherColor = ResourcesCompat.getColor(dialog.context.resources, R.color.black3, null)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(positiveColor)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(otherColor)
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.setTextColor(otherColor)
    }
}
