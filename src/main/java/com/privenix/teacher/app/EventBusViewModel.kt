/*
 * ViewModel holding a next-task signal and a remembered task whose change state can be set later.
 * setPendingChangeTask must run before changeTask, or the change is dropped.
 */
package com.privenix.teacher.app

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.privenix.teacher.domain.ListTask
import hx.infrastructure.android.lifecycle.skipNoInline

class EventBusViewModel : ViewModel() {
    private val innerLiveToNextEvent: MutableLiveData<Any> = MutableLiveData()
    /**
     * Chosen on every read: the raw LiveData while no value has been posted, otherwise a
     * skipNoInline(1) wrapper over it.
     */
    val liveToNextEvent: LiveData<Any>
        get() = if (innerLiveToNextEvent.value == null) innerLiveToNextEvent
        else innerLiveToNextEvent.skipNoInline(1)

    fun nextTask() {
        // postValue works from any thread, and a fresh object each call makes every post distinct.
        innerLiveToNextEvent.postValue(Any())
    }

    private var pendingChangeListTask: ListTask? = null

    fun setPendingChangeTask(task: ListTask) {
        pendingChangeListTask = task
    }

    fun changeTask(change: ListTask.Changed) {
        // Does nothing until a pending task is set; otherwise overwrites that task's _changed.
        pendingChangeListTask?.let {
            it._changed = change
        }
    }
}
