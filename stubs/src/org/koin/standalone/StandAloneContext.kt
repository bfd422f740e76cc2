// Stand-in for Koin 1.0's API as this app calls it (Koin 1.0 is not served here); a small working container.
package org.koin.standalone

import org.koin.core.Koin
import org.koin.core.KoinContext
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition
import org.koin.log.Logger

/** The process-wide container that startKoin fills. */
object StandAloneContext {
    @Volatile
    private var koin: Koin? = null

    fun getKoin(): Koin = koin ?: throw IllegalStateException("Koin is not started; call startKoin(...) first")

    /** Builds a fresh container from the modules, in order, and makes it the current one. */
    fun startKoin(modules: List<(KoinContext) -> ModuleDefinition>, logger: Logger): Koin {
        val context = KoinContext()
        modules.forEach { module -> module(context).definitions.forEach(context.instanceRegistry::register) }
        logger.log("Koin stand-in started with ${modules.size} modules")
        return Koin(context).also { koin = it }
    }
}

/** Marker: classes implementing it can use by inject(). */
interface KoinComponent

inline fun <reified T : Any> KoinComponent.inject(
    name: String = "",
    noinline parameters: ParameterDefinition = emptyParameterDefinition()
): Lazy<T> =
    lazy { StandAloneContext.getKoin().koinContext.instanceRegistry.resolve(InstanceRequest(name, T::class, null, parameters)) }
