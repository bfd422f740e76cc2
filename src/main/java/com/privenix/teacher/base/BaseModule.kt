/*
 * Turns a subclass's define() block into a Koin module factory. Each invoke builds a
 * ModuleDefinition for the given context, runs the block on it and returns it.
 */
package com.privenix.teacher.base

import org.koin.core.KoinContext
import org.koin.dsl.context.ModuleDefinition

abstract class BaseModule : Function1<KoinContext, ModuleDefinition> {

    override fun invoke(koinContext: KoinContext): ModuleDefinition {
        val moduleDefinition = ModuleDefinition("", false, false, koinContext)
        // define() returns the block, which is then applied to the same definition it was obtained
        // from.
        moduleDefinition.define()(moduleDefinition)
        return moduleDefinition
    }

    abstract fun ModuleDefinition.define(): ModuleDefinition.() -> Unit
}
