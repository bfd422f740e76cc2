/*
 * Deferred LogService lookup: each invocation asks the component's Koin instance registry for a
 * LogService matching the given name, scope and parameters, and returns whatever it resolves.
 */
package com.privenix.teacher.eval.page.eval

import android.content.ComponentCallbacks
import hx.infrastructure.facility.LogService
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.scope.Scope

class LogServiceResolver(private val callbacks: ComponentCallbacks, private val name: String?, private val scope: Scope, private val parameters: ParametersDefinition?) : () -> Any? {
    override fun invoke() =
            callbacks.getKoin().instanceRegistry.resolve(InstanceRequest(name, LogService::class, scope, parameters))
}
