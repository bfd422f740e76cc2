/*
 * Forwards every PagedList of ListTask emitted by the observed data to the fragment's
 * unevaluatedTaskAdapter, which diffs and pages the list view through submitList.
 */
package com.privenix.teacher.task.page.home

import androidx.lifecycle.Observer
import androidx.paging.PagedList
import com.privenix.teacher.domain.ListTask
import hx.infrastructure.android.lifecycle.LiveObserveBlock

/**
 * 更新列表视图数据。
 */
class PagedListObserver<T>(
    private val observeLiveDataBlock: LiveObserveBlock,
    private val fragment: HomeFragment
) : Observer<T> {

    override fun onChanged(t: T) {
        // The cast is unchecked, so the element type is not verified until the adapter reads the
        // items.
        val data = t as PagedList<ListTask>
        fragment.unevaluatedTaskAdapter.submitList(data)
    }

}
