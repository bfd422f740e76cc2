/*
 * Collects the evaluation fragment's recording paths, canvas oval metadata and recording begin/end
 * pairs into review data, then opens the fragment routed at "/eval/review" over the activity
 * content with that data as a serializable argument. Both the success and failure paths dismiss
 * the router's loading indicator.
 */
package com.privenix.teacher.eval.page.eval

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.launcher.ARouter
import com.privenix.teacher.domain.ReviewInfo
import com.privenix.teacher.eval.R
import com.privenix.teacher.eval.page.eval.widget.CanvasView

class ReviewOpener(private val fragment: EvaluationFragment) {

    suspend fun open() {
        try {
            val reviewInfo = fragment.viewModel.getReviewInfo(
                fragment.audioRecorder.getRecordPaths(),
                fragment.view!!.findViewById<CanvasView>(R.id.canvasView)
                    .ovalsMetadata(),
                fragment.audioRecorder.beginEndPairs
            )

            // A route that does not resolve to a Fragment fails the cast, and the catch below
            // reports it as a generic error.
            val reviewFragment =
                ARouter.getInstance().build("/eval/review").navigation() as Fragment
            val arguments = Bundle()
            // The key is the simple class name of ReviewInfo, so the review fragment must read its
            // argument under that same name.
            arguments.putSerializable(
                ReviewInfo::class.java.simpleName,
                reviewInfo
            )
            reviewFragment.arguments = arguments

            // The back-stack entry lets Back return to the evaluation screen; state loss is
            // allowed, so the commit does not throw after state has been saved.
            fragment.requireFragmentManager()
                .beginTransaction()
                .add(android.R.id.content, reviewFragment)
                .addToBackStack(null)
                .commitAllowingStateLoss()
            fragment.router.dismissLoading()
        } catch (throwable: Throwable) {
            fragment.router.dismissLoading()
            throwable.printStackTrace()
            // An IllegalStateException gets an incomplete-data prefix; other errors show their
            // message, or toString when the message is null.
            val msg = when (throwable) {
                is IllegalStateException -> "数据不完整，无法打开作业。\n${throwable.message}"
                else -> throwable.message ?: throwable.toString()
            }
            fragment.activity?.apply { toastMsg(msg) }
                ?: fragment.context?.apply { toastMsg(msg) }
        }
    }
}
