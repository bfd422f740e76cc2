/*
 * Declares the contract for evaluation submissions: inserting, deleting, marking all as failed,
 * fetching a filtered list once, or observing one through LiveData. List results come wrapped in
 * DataResult, and writes report through ActionResult.
 */
package com.privenix.teacher.data

import androidx.lifecycle.LiveData
import com.privenix.teacher.domain.ClassroomFilter
import com.privenix.teacher.domain.DateFilter
import com.privenix.teacher.domain.OrderFilter
import com.privenix.teacher.domain.SubmittingEval
import hx.infrastructure.collection.ActionResult
import hx.infrastructure.collection.DataResult

interface IEvalRepository {
    suspend fun insertEval(evaluation: SubmittingEval): ActionResult

    fun getLiveEvals(): LiveData<DataResult<List<SubmittingEval>>>

    suspend fun getEvals(
        userId: Long,
        dateFilter: DateFilter,
        orderFilter: OrderFilter,
        status: Int?,
        classroomFilter: ClassroomFilter
    ): DataResult<List<SubmittingEval>>

    /**
     * Takes the same five filter parameters as getEvals, so one filter selection can drive both
     * the one-shot query and the observed list.
     */
    suspend fun setLiveEvalsFilters(
        userId: Long,
        dateFilter: DateFilter,
        orderFilter: OrderFilter,
        status: Int?,
        classroomFilter: ClassroomFilter
    ): ActionResult

    suspend fun deleteEval(id: Long, userId: Long): ActionResult

    suspend fun markAllEvalAsFailed(): ActionResult
}
