package com.privenix.teacher.task.page.home

import com.privenix.teacher.domain.ClassroomFilter
import com.privenix.teacher.domain.DateFilter
import com.privenix.teacher.domain.OrderFilter
import com.privenix.teacher.domain.UserTypeFilter
import hx.infrastructure.collection.Tuple4

/**
 * Wraps the view model's filter lookup as a function so callers read the current filters on each
 * call.
 */
internal class FiltersGetter(private val model: HomeViewModel) : Function0<Tuple4<OrderFilter, UserTypeFilter, DateFilter, ClassroomFilter>> {
    override fun invoke(): Tuple4<OrderFilter, UserTypeFilter, DateFilter, ClassroomFilter> {
        return model.getFilters()
    }
}
