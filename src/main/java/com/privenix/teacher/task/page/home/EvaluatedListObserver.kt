package com.privenix.teacher.task.page.home

import androidx.lifecycle.Observer
import androidx.paging.PagedList
import com.privenix.teacher.domain.ListTask
import hx.infrastructure.android.lifecycle.LiveObserveBlock

internal class EvaluatedListObserver<T>(private val block: LiveObserveBlock,
                                        private val fragment: HomeFragment
) : Observer<T> {

    override fun onChanged(t: T) {
        // Unchecked cast: the observed value must be a PagedList of ListTask, or this fails at
        // runtime.
        val pagedList = t as PagedList<ListTask>
        fragment.evaluatedTaskAdapter.submitList(pagedList)
    }

}
