package com.privenix.teacher.task.page.home

import androidx.lifecycle.LiveData
import com.privenix.teacher.base.BaseViewModel
import com.privenix.teacher.data.IUserRepository
import com.privenix.teacher.domain.ChargedClassroom
import com.privenix.teacher.domain.ClassroomFilter
import com.privenix.teacher.domain.DateFilter
import com.privenix.teacher.domain.ListTask
import com.privenix.teacher.domain.OrderFilter
import com.privenix.teacher.domain.SubmittingEval
import com.privenix.teacher.domain.UserInfo
import com.privenix.teacher.domain.UserTypeFilter
import com.privenix.teacher.task.data.TaskRepository
import com.privenix.teacher.util.Listing
import hx.infrastructure.collection.ActionResult
import hx.infrastructure.collection.ActionState
import hx.infrastructure.collection.DataResult
import hx.infrastructure.collection.Tuple4
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf
import org.koin.standalone.inject

/**
 * The home page: the unevaluated and evaluated lists, the uploads in progress and the classrooms
 * to filter by. Changed filters take effect on refreshListings().
 */
class HomeViewModel : BaseViewModel() {

    private val userRepository: IUserRepository by inject()

    private val repository: TaskRepository by inject()

    /**
     * Given this view model's coroutine context, so list requests stop when the view model is
     * cleared.
     */
    private val listingFactory: TaskListingFactory by inject { parametersOf(coroutineContext) }

    /** The home page opens only with a stored user. */
    val user: UserInfo by lazy { userRepository.user!! }

    /** No page sets the order; lists come newest first. */
    private val order = OrderFilter.NEWEST_FIRST

    /**
     * Both start at ALL, so the getters below never meet a null value.
     */
    val liveIsVip = VmLiveData<UserTypeFilter>(UserTypeFilter.ALL)
    val liveIsToday = VmLiveData<DateFilter>(DateFilter.ALL)

    var isVip: UserTypeFilter
        get() = liveIsVip.value!!
        set(value) = setValue(liveIsVip, value)

    var isToday: DateFilter
        get() = liveIsToday.value!!
        set(value) = setValue(liveIsToday, value)

    /** The classroom picked in the spinner; ALL until one is picked. */
    var classroom: ClassroomFilter = ClassroomFilter.ALL

    /**
     * Reading user here throws if no user is stored. getFilters goes in as a reference, so each
     * load reads the filters current by then.
     */
    val unevaluatedListing: Listing<ListTask> =
        listingFactory.listTasks(false, user.key, ::getFilters)

    val evaluatedListing: Listing<ListTask> =
        listingFactory.listTasks(true, user.key, ::getFilters)

    val liveSubmittingEvals: LiveData<DataResult<List<SubmittingEval>>> =
        listingFactory.submittingEvals()

    val liveClassrooms = vmLD<DataResult<List<ChargedClassroom>>>()

    /** Success once the stored user is cleared, for the page to go back to login. */
    val liveQuitAction = vmLD<ActionState>()

    /**
     * Placed after the properties above, which Kotlin initializes in order; moved higher,
     * liveClassrooms and the listings would not exist yet.
     */
    init {
        loadClassroomsAndUploads()
    }

    /**
     * Order is order, user type, date, classroom; TaskListingFactory reads v1 to v4 by these
     * positions.
     */
    fun getFilters() = Tuple4(order, isVip, isToday, classroom)

    /** Reloads both lists from their first page, the classrooms and the uploads. */
    fun refreshListings() {
        // Invalidating makes both lists build new data sources, which read the filters as they are
        // now.
        listingFactory.refresh()
        loadClassroomsAndUploads()
    }

    private fun loadClassroomsAndUploads() {
        // The classrooms and the uploads load in separate coroutines, so a slow or failing one
        // does not hold up the other.
        launch {
            postValue(liveClassrooms, repository.service.getChargedClassrooms(user.key))
        }
        launch {
            // The result is dropped; the filtered uploads arrive through liveSubmittingEvals.
            listingFactory.filterSubmittingEvals(user.gid, getFilters())
        }
    }

    /** Clears the stored user; called when the server says the login has expired. */
    fun quit() {
        launch {
            when (val result = userRepository.clearUser()) {
                is ActionResult.Success -> postValue(liveQuitAction, ActionState.Success)
                is ActionResult.Failure ->
                    postValue(liveQuitAction, ActionState.Failure(result.throwable))
            }
        }
    }

    fun deleteSubmittingEvaluation(taskId: Long) {
        launch {
            listingFactory.deleteSubmittingEval(taskId, user.gid)
        }
    }
}
