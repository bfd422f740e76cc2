package com.privenix.teacher.task.page.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import androidx.paging.ItemKeyedDataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PageKeyedDataSource
import androidx.paging.PagedList
import com.privenix._teacher.WhichAppFacade
import com.privenix.teacher.data.IEvalRepository
import com.privenix.teacher.domain.ClassroomFilter
import com.privenix.teacher.domain.DateFilter
import com.privenix.teacher.domain.ListTask
import com.privenix.teacher.domain.OrderFilter
import com.privenix.teacher.domain.SubmittingEval
import com.privenix.teacher.domain.UserTypeFilter
import com.privenix.teacher.task.data.TaskRepository
import com.privenix.teacher.util.Listing
import hx.infrastructure.collection.ActionResult
import hx.infrastructure.collection.ActionState
import hx.infrastructure.collection.DataResult
import hx.infrastructure.collection.Tuple4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext

/**
 * Builds the home page's paged task lists and gives the uploads still in progress. Every request
 * runs in the given coroutine context, so the loads stop with the view model that owns it.
 *
 * The reviewer app pages with the legacy calls (evaluated by lastGid, unevaluated by page); the
 * others page by lastTaskId.
 */
class TaskListingFactory(
    override val coroutineContext: CoroutineContext,
    private val repository: TaskRepository,
    private val evalRepository: IEvalRepository
) : CoroutineScope {

    /** The data source each list reads now, keyed by evaluated; refresh() invalidates them. */
    private val sources = ConcurrentHashMap<Boolean, DataSource<*, ListTask>>()

    /**
     * One paged list of tasks. filters is read each time the list (re)loads, so a refresh uses the
     * filters set by then. size is the unevaluated count; the evaluated list has none.
     */
    fun listTasks(
        evaluated: Boolean,
        token: String,
        filters: () -> Tuple4<OrderFilter, UserTypeFilter, DateFilter, ClassroomFilter>
    ): Listing<ListTask> {
        val state = MutableLiveData<ActionState>()
        // Only the unevaluated list has a count; null here also makes loadCount skip the request.
        val size = if (evaluated) null else MutableLiveData<Int>()
        // Placeholders are off because no load reports a total count.
        val config = PagedList.Config.Builder()
            .setPageSize(PAGE_SIZE)
            .setEnablePlaceholders(false)
            .build()
        val pagedList: LiveData<PagedList<ListTask>> =
            if (WhichAppFacade.isReviewerApp() && !evaluated) {
                LivePagedListBuilder(object : DataSource.Factory<Int, ListTask>() {
                    // Called again after each invalidate: filters() is read now, and the map entry
                    // is replaced so refresh reaches the current source.
                    override fun create(): DataSource<Int, ListTask> =
                        PageDataSource(token, filters(), state, size)
                            .also { sources[evaluated] = it }
                }, config).build()
            } else {
                LivePagedListBuilder(object : DataSource.Factory<Long, ListTask>() {
                    override fun create(): DataSource<Long, ListTask> =
                        LastIdDataSource(evaluated, token, filters(), state, size)
                            .also { sources[evaluated] = it }
                }, config).build()
            }
        return Listing(pagedList, state, size)
    }

    /** Reloads every list from its first page. */
    fun refresh() {
        // An invalidated source makes LivePagedListBuilder call create() again, which starts from
        // the first page.
        sources.values.forEach { it.invalidate() }
    }

    /** The uploads in progress, under the filters last given to filterSubmittingEvals. */
    fun submittingEvals(): LiveData<DataResult<List<SubmittingEval>>> =
        evalRepository.getLiveEvals()

    /** Applies the home filters to submittingEvals (the status slot is the user type). */
    suspend fun filterSubmittingEvals(
        userId: Long,
        filters: Tuple4<OrderFilter, UserTypeFilter, DateFilter, ClassroomFilter>
    ): ActionResult =
        evalRepository.setLiveEvalsFilters(userId, filters.v3, filters.v1, filters.vipParam(), filters.v4)

    suspend fun deleteSubmittingEval(taskId: Long, userId: Long): ActionResult =
        evalRepository.deleteEval(taskId, userId)

    /** Loads the unevaluated count into size under the same filters as the list. */
    private fun loadCount(
        token: String,
        filters: Tuple4<OrderFilter, UserTypeFilter, DateFilter, ClassroomFilter>,
        size: MutableLiveData<Int>?
    ) {
        // The evaluated list has no size, so it sends no count request.
        size ?: return
        launch {
            val result = repository.service.getUnevaluatedTaskCount(
                filters.v1.value, filters.v3.value, filters.vipParam(), filters.classroomParam(),
                token
            )
            // On failure the last count stays shown.
            if (result is DataResult.Success) size.postValue(result.data)
        }
    }

    /**
     * Pages keyed by the last task's gid: lastTaskId for getTasks, lastGid for the legacy
     * evaluated list. getTasks says through hasMore whether another page follows; the legacy list
     * does not, so it stops at the first empty page.
     */
    private inner class LastIdDataSource(
        private val evaluated: Boolean,
        private val token: String,
        private val filters: Tuple4<OrderFilter, UserTypeFilter, DateFilter, ClassroomFilter>,
        private val state: MutableLiveData<ActionState>,
        private val size: MutableLiveData<Int>?
    ) : ItemKeyedDataSource<Long, ListTask>() {

        /**
         * Read once per source, so one source never mixes the two calls.
         */
        private val legacy = WhichAppFacade.isReviewerApp()

        /**
         * Written in the load coroutine and read in loadAfter on the paging thread.
         */
        @Volatile
        private var hasMore = true

        override fun getKey(item: ListTask): Long = item.gid

        override fun loadInitial(
            params: LoadInitialParams<Long>,
            callback: LoadInitialCallback<ListTask>
        ) {
            loadCount(token, filters, size)
            // Always starts from the top at 0, ignoring any requested initial key.
            load(0L) { callback.onResult(it) }
        }

        override fun loadAfter(params: LoadParams<Long>, callback: LoadCallback<ListTask>) {
            // An empty result tells the paging library this end of the list is done, so no request
            // is sent.
            if (!hasMore) {
                callback.onResult(emptyList())
                return
            }
            load(params.key) { callback.onResult(it) }
        }

        override fun loadBefore(params: LoadParams<Long>, callback: LoadCallback<ListTask>) {
            // The lists only grow downwards.
            callback.onResult(emptyList())
        }

        /**
         * Returns at once; the callback runs later from the coroutine, which the paging library
         * allows.
         */
        private fun load(lastId: Long, onResult: (List<ListTask>) -> Unit) = launch {
            state.postValue(ActionState.Loading)
            val result = if (legacy) {
                repository.service.getTasksLegacy(
                    evaluated, filters.v1.value, filters.v3.value, filters.vipParam(),
                    filters.classroomParam(), lastId, token, 1
                )
            } else {
                repository.service.getTasks(
                    evaluated, filters.v1.value, filters.v3.value, filters.vipParam(),
                    filters.classroomParam(), lastId, token
                )
            }
            when (result) {
                is DataResult.Success -> {
                    val tasks = result.data.second
                    // An empty page always stops; otherwise the new API goes on while the last
                    // row's hasMore is true, and legacy always asks once more. Example: 20 rows
                    // with a final hasMore false stops, unless legacy.
                    hasMore = tasks.isNotEmpty() && (legacy || tasks.last().hasMore)
                    onResult(tasks)
                    state.postValue(ActionState.Success)
                }
                is DataResult.Failure -> state.postValue(ActionState.Failure(result.throwable))
            }
        }
    }

    /** The legacy unevaluated list, paged by number from 1 up to the server's page count. */
    private inner class PageDataSource(
        private val token: String,
        private val filters: Tuple4<OrderFilter, UserTypeFilter, DateFilter, ClassroomFilter>,
        private val state: MutableLiveData<ActionState>,
        private val size: MutableLiveData<Int>?
    ) : PageKeyedDataSource<Int, ListTask>() {

        override fun loadInitial(
            params: LoadInitialParams<Int>,
            callback: LoadInitialCallback<Int, ListTask>
        ) {
            loadCount(token, filters, size)
            // No previous key: nothing comes before page 1.
            load(1) { tasks, next -> callback.onResult(tasks, null, next) }
        }

        override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, ListTask>) {
            load(params.key) { tasks, next -> callback.onResult(tasks, next) }
        }

        override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, ListTask>) {
            callback.onResult(emptyList(), null)
        }

        private fun load(page: Int, onResult: (List<ListTask>, Int?) -> Unit) = launch {
            state.postValue(ActionState.Loading)
            val result = repository.service.getTasksLegacy(
                false, filters.v1.value, filters.v3.value, filters.vipParam(),
                filters.classroomParam(), 0L, token, page
            )
            when (result) {
                is DataResult.Success -> {
                    val (pageCount, tasks) = result.data
                    // The next key runs up to pageCount: page 2 of 3 asks for page 3 next, page 3
                    // of 3 gives null and ends the list.
                    onResult(tasks, if (page < pageCount) page + 1 else null)
                    state.postValue(ActionState.Success)
                }
                is DataResult.Failure -> state.postValue(ActionState.Failure(result.throwable))
            }
        }
    }

    private companion object {
        /**
         * Sets when the paging library asks for more; no size is sent to the server, so it does
         * not set how many rows come back.
         */
        const val PAGE_SIZE = 20

        /** is_vip as the server takes it: null for ALL. */
        fun Tuple4<OrderFilter, UserTypeFilter, DateFilter, ClassroomFilter>.vipParam(): Int? =
            v2.toNonNullInt().takeIf { it != -1 }

        /** classroom_id as the server takes it: null for ALL. */
        fun Tuple4<OrderFilter, UserTypeFilter, DateFilter, ClassroomFilter>.classroomParam(): Long? =
            v4.toNonNullLong().takeIf { it != -1L }
    }
}
