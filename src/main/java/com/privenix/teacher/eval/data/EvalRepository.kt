package com.privenix.teacher.eval.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.privenix.teacher.base.BaseRepository
import com.privenix.teacher.data.IEvalRepository
import com.privenix.teacher.domain.ClassroomFilter
import com.privenix.teacher.domain.DateFilter
import com.privenix.teacher.domain.OrderFilter
import com.privenix.teacher.domain.SubmittingEval
import com.privenix.teacher.domain.UserTypeFilter
import com.privenix.teacher.eval.data.database.EvalDbDataSource
import com.privenix.teacher.eval.data.service.EvalServiceDataSource
import hx.infrastructure.collection.ActionResult
import hx.infrastructure.collection.DataResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Evaluations waiting for upload, kept in the local database, plus the eval service. Database work
 * runs on the IO dispatcher, so callers may be on the main thread.
 */
class EvalRepository internal constructor(
    internal val service: EvalServiceDataSource,
    private val dbDataSource: EvalDbDataSource
) : BaseRepository(), IEvalRepository {

    private class Filters(
        val userId: Long,
        val dateFilter: DateFilter,
        val orderFilter: OrderFilter,
        val status: Int?,
        val classroomFilter: ClassroomFilter
    )

    private val liveEvals = MutableLiveData<DataResult<List<SubmittingEval>>>()

    /**
     * Null until setLiveEvalsFilters is first called; until then liveEvals gets no results.
     */
    @Volatile
    private var liveFilters: Filters? = null

    override suspend fun insertEval(evaluation: SubmittingEval): ActionResult = action {
        dbDataSource.insertSubmittingEvaluation(evaluation)
    }

    override fun getLiveEvals(): LiveData<DataResult<List<SubmittingEval>>> = liveEvals

    override suspend fun getEvals(
        userId: Long,
        dateFilter: DateFilter,
        orderFilter: OrderFilter,
        status: Int?,
        classroomFilter: ClassroomFilter
    ): DataResult<List<SubmittingEval>> =
        query(Filters(userId, dateFilter, orderFilter, status, classroomFilter))

    override suspend fun setLiveEvalsFilters(
        userId: Long,
        dateFilter: DateFilter,
        orderFilter: OrderFilter,
        status: Int?,
        classroomFilter: ClassroomFilter
    ): ActionResult {
        liveFilters = Filters(userId, dateFilter, orderFilter, status, classroomFilter)
        refreshLiveEvals()
        return ActionResult.Success
    }

    override suspend fun deleteEval(id: Long, userId: Long): ActionResult = action {
        dbDataSource.deleteSubmittingEvaluation(userId, id)
    }

    override suspend fun markAllEvalAsFailed(): ActionResult = action {
        dbDataSource.markAllEvaluationsAsFailed()
    }

    /**
     * A missing record is a Failure.
     */
    suspend fun getEval(uid: Long, taskId: Long): DataResult<SubmittingEval> = withContext(Dispatchers.IO) {
        try {
            dbDataSource.getSubmittingEvaluation(uid, taskId)?.let { DataResult.Success(it) }
                ?: DataResult.Failure(IllegalStateException("点评记录不存在：$taskId"))
        } catch (e: Throwable) {
            DataResult.Failure(e)
        }
    }

    /**
     * Applies updateValue to the stored record and saves it; the result is the updated record, or
     * a Failure when there is no such record.
     */
    suspend fun updateEval(
        uid: Long,
        taskId: Long,
        updateValue: SubmittingEval.() -> Unit
    ): DataResult<SubmittingEval> {
        val result = withContext(Dispatchers.IO) {
            try {
                dbDataSource.updateSubmittingEvaluation(uid, taskId, updateValue)?.let { DataResult.Success(it) }
                    ?: DataResult.Failure(IllegalStateException("点评记录不存在：$taskId"))
            } catch (e: Throwable) {
                DataResult.Failure(e)
            }
        }
        refreshLiveEvals()
        return result
    }

    private suspend fun action(block: () -> Unit): ActionResult {
        val result = withContext(Dispatchers.IO) {
            try {
                block()
                ActionResult.Success
            } catch (e: Throwable) {
                ActionResult.Failure(e)
            }
        }
        refreshLiveEvals()
        return result
    }

    // Every change to the table re-runs the live query, so observers see the stored records as
    // they are now.
    private suspend fun refreshLiveEvals() {
        val filters = liveFilters ?: return
        liveEvals.postValue(query(filters))
    }

    // A null status means all user types.
    private suspend fun query(filters: Filters): DataResult<List<SubmittingEval>> = withContext(Dispatchers.IO) {
        try {
            with(filters) {
                DataResult.Success(
                    dbDataSource.getSubmittingEvaluations(
                        userId,
                        orderFilter,
                        dateFilter,
                        UserTypeFilter.fromNonNullInt(status ?: -1),
                        classroomFilter
                    )
                )
            }
        } catch (e: Throwable) {
            DataResult.Failure(e)
        }
    }
}
