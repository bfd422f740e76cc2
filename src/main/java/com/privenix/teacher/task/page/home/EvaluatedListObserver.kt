package com.privenix.teacher.task.page.home

import androidx.lifecycle.Observer
import androidx.paging.PagedList
import hx.infrastructure.android.lifecycle.LiveObserveBlock

internal class EvaluatedListObserver<T>(private val block: LiveObserveBlock,
                                        private val fragment: HomeFragment
) : Observer<T> {

    override fun onChanged(t: T) {
        // Unchecked cast: the observed value must be a PagedList of Classroom, or this fails at
        // runtime.
        val pagedList = t as PagedList<Classroom>
        fragment.evaluatedTaskAdapter.submitList(pagedList)
    }

}
