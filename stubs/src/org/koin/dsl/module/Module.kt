// Stand-in for Koin 1.0's API as this app calls it (Koin 1.0 is not served here); a small working container.
package org.koin.dsl.module

import org.koin.core.KoinContext
import org.koin.dsl.context.ModuleDefinition

/** A module: builds its ModuleDefinition against the container that starts it. */
fun module(definition: ModuleDefinition.() -> Unit): (KoinContext) -> ModuleDefinition =
    { context -> ModuleDefinition("", false, false, context).apply(definition) }
