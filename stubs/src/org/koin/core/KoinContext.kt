// Stand-in for Koin 1.0's API as this app calls it (Koin 1.0 is not served here); a small working container.
package org.koin.core

import org.koin.core.instance.InstanceRegistry
import org.koin.core.instance.InstanceRequest

/** Holds the registry of one started container. */
class KoinContext(val instanceRegistry: InstanceRegistry = InstanceRegistry()) {
    /** Resolves T with no parameters (used by get() in definitions and KoinComponent.inject()). */
    inline fun <reified T : Any> get(): T = instanceRegistry.resolve(InstanceRequest("", T::class, null, null))
}

/** What StandAloneContext.getKoin() hands out. */
class Koin(val koinContext: KoinContext)
