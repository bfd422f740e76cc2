package com.privenix.teacher.task.page.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.facade.annotation.Route
import com.privenix.teacher.app.EventBusViewModel
import com.privenix.teacher.base.BaseFragment
import com.privenix.teacher.component.IEvalSubmitter
import com.privenix.teacher.domain.ListTask
import com.privenix.teacher.domain.SubmittingEval
import com.privenix.teacher.task.R
import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.viewModel

/**
 * The home page: the unevaluated, uploading (origin app only) and evaluated tabs, the classroom
 * spinner and the filters. The view is wired by HomeFragmentViewCreatedAction.
 */
@Route(path = "/task/home")
class HomeFragment : BaseFragment() {

    val viewModel: HomeViewModel by viewModel()

    val submitter: IEvalSubmitter by inject()

    /** Rows of the unevaluated tab; PagedListObserver hands it the pages. */
    val unevaluatedTaskAdapter: PagedListAdapter<ListTask, MainTaskToEvaluateHolder> by lazy { TaskAdapter(false) }

    /** Rows of the evaluated tab; EvaluatedListObserver hands it the pages. */
    val evaluatedTaskAdapter: PagedListAdapter<ListTask, MainTaskToEvaluateHolder> by lazy { TaskAdapter(true) }

    /** Rows of the uploads tab: the evaluations stored for upload. */
    val submittingAdapter: SubmittingAdapter by lazy { SubmittingAdapter() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The action is built and run at once; all of the view's wiring lives in it.
        HomeFragmentViewCreatedAction(this)(view)
    }

    /** A tap on a row opens its details (MainTaskToEvaluateHolder routes to "/task/details"). */
    private inner class TaskAdapter(private val viewEvaluated: Boolean) :
        PagedListAdapter<ListTask, MainTaskToEvaluateHolder>(TASK_DIFF) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MainTaskToEvaluateHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_main_task, parent, false),
            viewEvaluated,
            FiltersGetter(viewModel),
            // Scoped to the activity, as the details page reads the same one.
            ViewModelProviders.of(requireActivity()).get(EventBusViewModel::class.java),
            router
        )

        override fun onBindViewHolder(holder: MainTaskToEvaluateHolder, position: Int) {
            // getItem also tells the paged list which position is near, which is what triggers
            // loading the next page.
            holder.bind(getItem(position))
        }

        override fun onViewRecycled(holder: MainTaskToEvaluateHolder) {
            // Pairs with bind: a holder leaving the screen is unbound before it can be bound to
            // another row.
            holder.unBind()
        }
    }

    inner class SubmittingAdapter : RecyclerView.Adapter<MainSubmittingTaskHolder>() {

        var evals: List<SubmittingEval> = emptyList()
            set(value) {
                field = value
                // The whole list is replaced with no diff, so every visible row binds again.
                notifyDataSetChanged()
            }

        override fun getItemCount() = evals.size

        /**
         * Each holder gets its own deleter and enqueuer, wrapping the fragment's view model and
         * submitter.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MainSubmittingTaskHolder(
            SubmittingEvaluationDeleter(viewModel),
            EnqueueEvaluation(submitter),
            LayoutInflater.from(parent.context).inflate(R.layout.item_main_submitting_task, parent, false)
        )

        override fun onBindViewHolder(holder: MainSubmittingTaskHolder, position: Int) {
            holder.bind(evals[position])
        }

        override fun onViewRecycled(holder: MainSubmittingTaskHolder) {
            holder.unBind()
        }
    }

    private companion object {
        val TASK_DIFF = object : DiffUtil.ItemCallback<ListTask>() {
            // Rows are the same task when their gid matches, so a reloaded page keeps the rows in
            // place.
            override fun areItemsTheSame(oldItem: ListTask, newItem: ListTask) = oldItem.gid == newItem.gid
            // Uses ListTask's equals; a change that equals does not see will not rebind the row.
            override fun areContentsTheSame(oldItem: ListTask, newItem: ListTask) = oldItem == newItem
        }
    }
}
