package com.privenix.teacher.task.page.home

import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.privenix._teacher.WhichAppFacade
import com.privenix.teacher.app.TaskListingChangedEvent
import com.privenix.teacher.app.UnevaluatedTaskListingChangedEvent
import com.privenix.teacher.domain.ClassroomFilter
import com.privenix.teacher.task.R
import hx.infrastructure.android.lifecycle.LiveEventBus
import hx.infrastructure.android.lifecycle.LiveObserveBlock
import hx.infrastructure.collection.ActionState
import hx.infrastructure.collection.DataResult
import kotlinx.coroutines.launch

/**
 * HomeFragment's onViewCreated: the tabs and their lists, pull to refresh, the classroom spinner,
 * the filter, the entry points to the other pages, the observers, and the check for uploads that
 * failed while the app was closed. Constructing it does nothing; invoking it wires the view.
 */
internal class HomeFragmentViewCreatedAction(val fragment: HomeFragment) : (View) -> Unit {

    override fun invoke(view: View) {
        val viewModel = fragment.viewModel
        val pager = view.findViewById<ViewPager>(R.id.pager)
        // Origin app: unevaluated, uploads, evaluated; the reviewer apps have no uploads tab.
        pager.adapter = MainPagerAdapter(
            if (WhichAppFacade.isOriginApp()) {
                listOf(fragment.unevaluatedTaskAdapter, fragment.submittingAdapter, fragment.evaluatedTaskAdapter)
            } else {
                listOf(fragment.unevaluatedTaskAdapter, fragment.evaluatedTaskAdapter)
            }
        )
        // Two pages either side keeps all three tabs alive from any tab, so switching tabs does
        // not rebuild a list.
        pager.offscreenPageLimit = 2
        val tabLayout = view.findViewById<TabLayout>(R.id.tabLayout)
        // Must come before the tab texts below: it rebuilds the tabs from the pager's page titles
        // and overwrites any text set earlier.
        tabLayout.setupWithViewPager(pager)
        // Tab 0's count and tab 1's uploads come in through the observers below.
        tabLayout.getTabAt(0)?.text = "未点评"
        if (WhichAppFacade.isOriginApp()) tabLayout.getTabAt(1)?.text = "上传中"

        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            viewModel.refreshListings()
        }

        // The spinner's item ids are the classroom filters (ClassroomResultObserver builds it).
        view.findViewById<Spinner>(R.id.spinnerClassroom).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, v: View?, position: Int, id: Long) {
                    (parent.adapter as HomeSpinnerAdapter).selectedIdx = position
                    val classroom = ClassroomFilter.fromNonNullLong(id)
                    // The spinner also reports its first selection once laid out; without this
                    // check that alone would reload every list.
                    if (classroom == viewModel.classroom) return
                    viewModel.classroom = classroom
                    viewModel.refreshListings()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }

        view.findViewById<Button>(R.id.btnFilter).setOnClickListener(FilterClickListener(fragment))
        view.findViewById<Button>(R.id.btnSettings).setOnClickListener { fragment.router.route("/user/settings") }
        view.findViewById<Button>(R.id.btnCheck).setOnClickListener { fragment.router.route("/kit/check") }
        view.findViewById<Button>(R.id.btnStatistic).setOnClickListener { fragment.router.route("/user/statistic") }

        LiveObserveBlock(fragment).apply {
            val owner = lifecycleOwner
            viewModel.unevaluatedListing.pagedList.observe(owner, PagedListObserver(this, fragment))
            viewModel.unevaluatedListing.networkState.observe(owner, UnevaluatedStateObserver(this, fragment))
            viewModel.unevaluatedListing.size?.observe(owner, UnevaluatedCountObserver(this, fragment))
            viewModel.evaluatedListing.pagedList.observe(owner, EvaluatedListObserver(this, fragment))
            viewModel.evaluatedListing.networkState.observe(owner, EvaluatedStateObserver(this, fragment))
            viewModel.evaluatedListing.size?.observe(owner, EvaluatedCountObserver(this, fragment))
            viewModel.liveClassrooms.observe(owner, ClassroomResultObserver(fragment))
            // An evaluation stored and queued, or posted: the lists reload as a pull to refresh does.
            LiveEventBus.with(UnevaluatedTaskListingChangedEvent::class.java).observe(owner) { viewModel.refreshListings() }
            LiveEventBus.with(TaskListingChangedEvent::class.java).observe(owner) { viewModel.refreshListings() }
            viewModel.liveSubmittingEvals.observe { result ->
                when (result) {
                    is DataResult.Success -> {
                        fragment.submittingAdapter.evals = result.data
                        // Only the origin app has the uploads tab at index 1; in the reviewer apps
                        // that index is the evaluated tab, whose text must stay.
                        if (WhichAppFacade.isOriginApp()) tabLayout.getTabAt(1)?.text = "上传中(${result.data.size})"
                    }
                    is DataResult.Failure -> fragment.context?.let {
                        ShowToastAction(it, result.throwable.message ?: "查询上传列表失败", false)()
                    }
                }
            }
            // The stored user is cleared (login expired): back to the login page.
            viewModel.liveQuitAction.observe { state ->
                if (state is ActionState.Success) {
                    // The back stack is cleared first, so Back on the login page cannot return to
                    // the home page.
                    fragment.router.clearBackStack()
                    fragment.router.route("/user/login")
                }
            }
        }

        // Runs on every onViewCreated, so a recreated view checks the failed uploads again.
        fragment.launch { RetryFailedEvals(fragment).run(this) }
    }
}
