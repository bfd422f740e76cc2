/*
 * Registers the evaluation feature's dependencies with Koin. View models and use cases are built
 * fresh on each request, while the repository, encoder and submitter are shared singletons. The
 * repository joins a Retrofit service source with a local database source, both built inside its
 * own definition. The interface bindings and the submitter resolve the concrete EvalRepository
 * singleton, so all of them share one instance.
 */
package com.privenix.teacher.eval

import com.privenix.teacher.base.AutoRegisterTarget
import com.privenix.teacher.base.BaseModule
import com.privenix.teacher.component.IEvalSubmitter
import com.privenix.teacher.data.IEvalRepository
import com.privenix.teacher.data.ITaskRepository
import com.privenix.teacher.data.IUserRepository
import com.privenix.teacher.eval.data.EvalRepository
import com.privenix.teacher.eval.data.database.AppDatabaseDaoFactory
import com.privenix.teacher.eval.data.database.AppDatabaseFactory
import com.privenix.teacher.eval.data.database.EvalDbDataSource
import com.privenix.teacher.eval.data.service.EvalService
import com.privenix.teacher.eval.data.service.EvalServiceDataSource
import com.privenix.teacher.eval.page.eval.EvaluationViewModel
import com.privenix.teacher.eval.page.eval.component.encode.Mp3Encoder
import com.privenix.teacher.eval.page.eval.component.submit.TaskEvaluationSubmitter
import com.privenix.teacher.eval.page.eval.usecase.SubmitAudioEvalUseCase
import hx.infrastructure.facility.ErrorInterceptor
import org.koin.dsl.context.ModuleDefinition
import retrofit2.Retrofit

class EvalModule : BaseModule(), AutoRegisterTarget {
    override fun ModuleDefinition.define(): ModuleDefinition.() -> Unit = {
        factory {
            EvaluationViewModel()
        }
        single {
            // The database is opened inside this singleton block, so it is created once, when
            // EvalRepository is first resolved.
            val db = AppDatabaseFactory(get()).create()
            val daoFactory = AppDatabaseDaoFactory(db)
            val dbDataSource = EvalDbDataSource(
                db,
                daoFactory.submittingEvaluationDao()
            )
            val service = get<Retrofit>().create(EvalService::class.java)
            EvalRepository(
                EvalServiceDataSource(
                    service,
                    get()
                ),
                dbDataSource
            )
        }
        single<IEvalRepository> {
            // Returns the existing EvalRepository singleton instead of building a second one, so
            // the interface and the concrete type share state.
            get<EvalRepository>()
        }
        single {
            Mp3Encoder(get())
        }
        single<IEvalSubmitter> {
            TaskEvaluationSubmitter.newInstance(
                get(),
                get<IUserRepository>(),
                get<ITaskRepository>(),
                get<EvalRepository>(),
                get<Mp3Encoder>(),
                get<ErrorInterceptor>()
            )
        }
        factory {
            // A new use case is built on each resolution, and Koin infers its four arguments from
            // the constructor's parameter types.
            SubmitAudioEvalUseCase(get(), get(), get(), get())
        }
    }
}
