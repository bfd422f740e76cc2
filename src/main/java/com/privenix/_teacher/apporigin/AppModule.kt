/*
 * Supplies Koin's WhichApp binding, so WhichAppFacade and Config resolve to WhichAppImpl.
 */
package com.privenix._teacher.apporigin

import com.privenix.teacher.app.WhichApp
import com.privenix.teacher.base.AutoRegisterTarget
import com.privenix.teacher.base.BaseModule

import org.koin.dsl.context.ModuleDefinition

class AppModule : BaseModule(), AutoRegisterTarget {
    /**
     * Returns the definition block for the base class to apply; single means one shared
     * WhichAppImpl instance.
     */
    override fun ModuleDefinition.define(): ModuleDefinition.() -> Unit = {
        single<WhichApp> { WhichAppImpl() }
    }
}
