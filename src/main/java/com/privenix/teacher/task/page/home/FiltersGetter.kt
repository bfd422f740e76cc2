/*
 * Exposes the view model's order, user type, date and classroom filters as a no-argument function
 * that returns them as one tuple.
 */
package com.privenix.teacher.task.page.home

import com.privenix.teacher.domain.ClassroomFilter
import com.privenix.teacher.domain.DateFilter
import com.privenix.teacher.domain.OrderFilter
import com.privenix.teacher.domain.UserTypeFilter
import hx.infrastructure.collection.Tuple4

/**
 * 提供筛选条件
 */
internal class FiltersGetter(private val model: HomeViewModel)
    : () -> Tuple4<OrderFilter, UserTypeFilter, DateFilter, ClassroomFilter> {
    /**
     * Calls getFilters on every invoke, so this class holds no filter tuple of its own.
     */
    override fun invoke(): Tuple4<OrderFilter, UserTypeFilter, DateFilter, ClassroomFilter>
            = model.getFilters()
}
