// Stand-in for Koin 1.0's API as this app calls it (Koin 1.0 is not served here); a small working container.
package org.koin.dsl.context

import org.koin.core.KoinContext
import org.koin.core.instance.BeanDefinition
import org.koin.core.parameter.ParameterList

/**
 * Collects the bindings of one module; startKoin registers them. path is kept but unused;
 * createOnStart is ignored (singles are created on first resolve); override applies to every
 * binding of the module.
 */
class ModuleDefinition(
    val path: String,
    val createOnStart: Boolean,
    val override: Boolean,
    val koinContext: KoinContext
) {
    val definitions = mutableListOf<BeanDefinition<*>>()

    /** One shared instance, found by T (the declared type, else the lambda's return type). */
    inline fun <reified T : Any> single(override: Boolean = false, noinline definition: (ParameterList) -> T) {
        definitions += BeanDefinition(T::class, true, override || this.override, definition)
    }

    /** A new instance on every resolve; the lambda receives the caller's parameters. */
    inline fun <reified T : Any> factory(override: Boolean = false, noinline definition: (ParameterList) -> T) {
        definitions += BeanDefinition(T::class, false, override || this.override, definition)
    }

    /** Resolves a dependency from the container while a definition runs. */
    inline fun <reified T : Any> get(): T = koinContext.get()
}
