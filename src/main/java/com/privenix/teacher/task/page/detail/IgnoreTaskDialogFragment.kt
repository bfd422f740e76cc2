/*
 * Shows a dialog where the user picks a reason from a radio group and then sends the task id, the
 * user's key and that reason to the task service inside a coroutine. newInstance stores the id in
 * the arguments, onAttach reads it back, and radio clicks set the shared reason field that the
 * confirm handler reads. On success it calls nextTask on the activity-scoped event bus and closes;
 * on failure it shows the error message as a toast.
 */
package com.privenix.teacher.task.page.detail

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.privenix._teacher.WhichAppFacade
import com.privenix.teacher.app.EventBusViewModel
import com.privenix.teacher.base.BaseDialogFragment
import com.privenix.teacher.data.IUserRepository
import com.privenix.teacher.domain.UserInfo
import com.privenix.teacher.task.R
import com.privenix.teacher.task.data.TaskRepository
import hx.infrastructure.collection.ActionResult
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * 忽略任务弹窗
 */
class IgnoreTaskDialogFragment : BaseDialogFragment(true) {

    companion object {
        fun newInstance(taskId: Long): IgnoreTaskDialogFragment {
            return IgnoreTaskDialogFragment().apply {
                arguments = Bundle().apply {
                    // The key must match the one onAttach reads.
                    putLong("taskId", taskId)
                }
            }
        }
    }

    private val userRepository: IUserRepository by inject()

    private val homeRepository: TaskRepository by inject()

    /**
     * Stays 0 until onAttach runs; arguments!! throws if the fragment was created without
     * arguments.
     */
    private var taskId = 0L

    /**
     * Scoped to the activity, so nextTask is seen by anything sharing that activity's view model;
     * activity!! is only evaluated on first use.
     */
    private val eventBus by lazy {
        ViewModelProviders.of(activity!!).get(EventBusViewModel::class.java)
    }

    /**
     * Lazy, so it is first read inside the launched block and throws there if the repository has
     * no user.
     */
    private val user by lazy { userRepository.user!! }

    /**
     * Null until an accepted radio button is checked; confirm refuses to send while it is null.
     */
    private var reason: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        taskId = arguments!!.getLong("taskId")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_ignore_task, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (WhichAppFacade.isReviewerApp()) {
            requireView().findViewById<RadioButton>(R.id.i6).visibility = View.VISIBLE
        }
        requireView().findViewById<RadioGroup>(R.id.radioGroup).children.forEach {
            // Every child is cast to RadioButton on click, so any other child type would throw.
            it.setOnClickListener(::onRadioButtonClick)
        }
        requireView().findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            // A local copy lets the null check smart-cast before the coroutine uses it.
            val selectedReason = reason
            if (selectedReason == null) {
                toast("请选择忽略原因")
            } else {
                launch {
                    when (val result =
                        homeRepository.service.ignoreTask(user.key, taskId, selectedReason)) {
                        is ActionResult.Success -> {
                            eventBus.nextTask()
                            dismiss()
                        }
                        is ActionResult.Failure -> {
                            toast(result.throwable.message ?: "忽略失败")
                        }
                    }
                }
            }
        }
    }


    private fun onRadioButtonClick(view: View) {
        if ((view as RadioButton).isChecked) {
            when (view.id) {
                // The button's label text itself becomes the reason sent to the service.
                R.id.i1,
                R.id.i2,
                R.id.i3,
                R.id.i4,
                R.id.i5,
                R.id.i6,
                R.id.i7 -> reason = view.text.toString()
                else -> {
                    reason = null
                }
            }
        }
    }
}

/**
 * Shows a toast on the main thread; does nothing when the fragment has no context.
 */
internal inline fun Fragment.toast(msg: String, isLong: Boolean = false) {
    // Prefers the activity, falls back to the context, and shows nothing when both are null.
    val c = activity ?: context ?: return
    val showToast = {
        Toast.makeText(c, msg, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }
    // Runs directly on the main thread; otherwise it posts to a Handler on the main looper.
    if (Thread.currentThread() == c.mainLooper.thread) {
        showToast()
    } else {
        Handler(c.mainLooper).post { showToast() }
    }
}
