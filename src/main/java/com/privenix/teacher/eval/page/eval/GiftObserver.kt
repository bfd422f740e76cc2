/*
 * Applies the gift-list result to the fragment. On success it fills the rvGiftToSelect list with a
 * new adapter whose item clicks call the view model's selectGift. On failure it shows a short
 * toast naming the throwable. A null result, or any other kind of result, does nothing.
 */
package com.privenix.teacher.eval.page.eval

import android.content.Context
import android.os.Handler
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privenix.teacher.domain.RealGift
import com.privenix.teacher.eval.R
import hx.infrastructure.collection.DataResult

internal class GiftObserver<T>(private val fragment: EvaluationFragment) : Observer<DataResult<List<RealGift>>?> {

    override fun onChanged(result: DataResult<List<RealGift>>?) {

        if (result is DataResult.Success) {

            fragment.requireView().findViewById<RecyclerView>(R.id.rvGiftToSelect).run {
                // The third argument sets reverseLayout, so items are stacked from the bottom,
                // with the first gift lowest.
                this.layoutManager = LinearLayoutManager(fragment.requireContext(), LinearLayoutManager.VERTICAL, true)
                adapter = GiftToSelectAdapter { gift: RealGift -> fragment.viewModel.selectGift(gift) }
                    .apply { this.data = result.data }
            }
        } else if (result is DataResult.Failure) {

            val msg = "礼物数据加载失败：${result.throwable}"
            // When neither an activity nor a context is attached, the error message is dropped
            // without any notice.
            val context: Context? = fragment.activity ?: fragment.context
            if (context != null) {
                val showToast = { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
                // Toasts must be shown on the main thread
                if (Thread.currentThread() == context.mainLooper.thread) {
                    showToast()
                } else {
                    Handler(context.mainLooper).post { showToast() }
                }
            }
        }
    }
}
