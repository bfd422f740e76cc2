/*
 * Collects the eval, task, app and user module factories into injectModules, which BaseApplication
 * passes to startKoin, so init must run before the list is read.
 */
package com.privenix.teacher.base

import com.privenix._teacher.apporigin.AppModule
import com.privenix.teacher.eval.EvalModule
import com.privenix.teacher.task.TaskModule
import com.privenix.teacher.user.UserModule
import org.koin.core.KoinContext
import org.koin.dsl.context.ModuleDefinition

class AutoRegisterManager {

    val injectModules = mutableListOf<(KoinContext) -> ModuleDefinition>()

    fun init() {
        addInjectModule(EvalModule())
        addInjectModule(TaskModule())
        addInjectModule(AppModule())
        addInjectModule(UserModule())
    }

    private fun addInjectModule(target: AutoRegisterTarget) {
        // Each target must also extend BaseModule, the (KoinContext) -> ModuleDefinition function,
        // or this cast throws ClassCastException.
        injectModules.add(target as BaseModule)
    }
}
