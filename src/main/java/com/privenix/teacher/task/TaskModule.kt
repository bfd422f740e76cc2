/*
 * Registers the task feature's objects with Koin. The view models and TaskListingFactory are built
 * anew on each lookup. One TaskRepository is created once from a Retrofit-made TaskService and is
 * also served under ITaskRepository. TaskListingFactory needs a CoroutineContext passed as a
 * parameter at lookup time, and it takes the repository and an IEvalRepository from the graph.
 * Those definitions, and a Retrofit, must therefore be resolvable when it is requested.
 */
package com.privenix.teacher.task

import com.privenix.teacher.base.AutoRegisterTarget
import com.privenix.teacher.base.BaseModule
import com.privenix.teacher.data.IEvalRepository
import com.privenix.teacher.data.ITaskRepository
import com.privenix.teacher.task.data.TaskRepository
import com.privenix.teacher.task.data.TaskService
import com.privenix.teacher.task.data.TaskServiceDataSource
import com.privenix.teacher.task.data.TaskServiceInternal
import com.privenix.teacher.task.page.detail.TaskDetailsViewModel
import com.privenix.teacher.task.page.home.HomeViewModel
import com.privenix.teacher.task.page.home.TaskListingFactory
import kotlin.coroutines.CoroutineContext
import org.koin.dsl.context.ModuleDefinition
import retrofit2.Retrofit

class TaskModule : BaseModule(), AutoRegisterTarget {
    override fun ModuleDefinition.define(): ModuleDefinition.() -> Unit = {

        factory { HomeViewModel() }
        factory { TaskDetailsViewModel() }

        factory { (coroutineContext: CoroutineContext) ->
            TaskListingFactory(
                coroutineContext,
                get<TaskRepository>(),
                get<IEvalRepository>()
            )
        }

        single<TaskRepository> {
            // One service instance is shared by both data sources
            val service = get<Retrofit>().create(TaskService::class.java)
            TaskRepository(
                TaskServiceDataSource(service),
                TaskServiceInternal(service)
            )
        }
        single<ITaskRepository> { get<TaskRepository>() }
    }
}
