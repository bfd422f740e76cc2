/*
 * Groups what a paged screen observes: the paged list, its loading state, and an optional size.
 */
package com.privenix.teacher.util

import androidx.lifecycle.LiveData
import androidx.paging.PagedList
import hx.infrastructure.collection.ActionState

data class Listing<T>(
    val pagedList: LiveData<PagedList<T>>,
    val networkState: LiveData<ActionState>,
    val size: LiveData<Int>?
)
