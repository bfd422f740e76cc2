// Stand-in for Koin 1.0's API as this app calls it (Koin 1.0 is not served here); a small working container.
package org.koin.android.ext.android

import android.app.Application
import android.content.ComponentCallbacks
import android.content.Context
import org.koin.core.KoinContext
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition
import org.koin.dsl.module.module
import org.koin.log.EmptyLogger
import org.koin.log.Logger
import org.koin.standalone.StandAloneContext

/** Starts the container with the modules; the Application is registered as Application and Context. */
fun startKoin(
    application: Application,
    modules: List<(KoinContext) -> ModuleDefinition>,
    logger: Logger = EmptyLogger()
) {
    val androidModule = module {
        single<Application> { application }
        single<Context> { application }
    }
    StandAloneContext.startKoin(listOf(androidModule) + modules, logger)
}

fun ComponentCallbacks.getKoin(): KoinContext = StandAloneContext.getKoin().koinContext

/** Lazily resolves T on first read; parameters go to the definition (e.g. inject { parametersOf(this) }). */
inline fun <reified T : Any> ComponentCallbacks.inject(
    name: String = "",
    noinline parameters: ParameterDefinition = emptyParameterDefinition()
): Lazy<T> = lazy { getKoin().instanceRegistry.resolve<T>(InstanceRequest(name, T::class, null, parameters)) }
