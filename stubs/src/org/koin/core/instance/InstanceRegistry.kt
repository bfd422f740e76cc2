// Stand-in for Koin 1.0's API as this app calls it (Koin 1.0 is not served here); a small working container.
package org.koin.core.instance

import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.ParameterList
import org.koin.core.scope.Scope
import kotlin.reflect.KClass

/**
 * One lookup: name must be empty (named definitions are not supported), scope is ignored.
 * Typed by the requested class so resolve(request) infers its result without a type argument.
 */
class InstanceRequest<T : Any>(
    val name: String?,
    val clazz: KClass<T>,
    val scope: Scope?,
    val parameters: ParameterDefinition?
)

/** One declared binding, keyed by the type it was declared for. */
class BeanDefinition<T : Any>(
    val clazz: KClass<T>,
    val isSingle: Boolean,
    val override: Boolean,
    val create: (ParameterList) -> T
)

/** Definitions keyed by type; singles are created on first resolve and kept, factories every time. */
class InstanceRegistry {
    private val definitions = HashMap<Class<*>, BeanDefinition<*>>()
    private val singles = HashMap<Class<*>, Any>()

    @Synchronized
    fun register(definition: BeanDefinition<*>) {
        val key = definition.clazz.java
        check(definition.override || key !in definitions) {
            "A definition for ${key.name} is already registered; declare the new one with override = true"
        }
        definitions[key] = definition
        singles.remove(key)
    }

    fun <T : Any> resolve(request: InstanceRequest<T>): T {
        val key = request.clazz.java
        // Named lookups throw in this stub, while Koin 1.0 resolves definitions declared with a
        // name.
        require(request.name.isNullOrEmpty()) { "Named definitions are not supported (asked for '${request.name}' of ${key.name})" }
        val definition = synchronized(this) { definitions[key] }
            ?: throw IllegalStateException("No definition found for ${key.name}; declare it with single { } or factory { } in a module passed to startKoin")
        val parameters = request.parameters?.invoke() ?: ParameterList()
        val instance: Any = if (definition.isSingle) {
            synchronized(this) { singles.getOrPut(key) { definition.create(parameters) } }
        } else {
            definition.create(parameters)
        }
        @Suppress("UNCHECKED_CAST")
        return instance as T
    }
}
