/*
 * Looks up a LogService on demand from the Koin container reached through the given
 * ComponentCallbacks, using the stored name, scope and parameters.
 */
package com.privenix.teacher.task.page.home

import android.content.ComponentCallbacks
import hx.infrastructure.facility.LogService
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.scope.Scope

class LogServiceResolver(
    private val callbacks: ComponentCallbacks,
    private val name: String,
    private val scope: Scope?,
    private val parameters: ParametersDefinition?
) : Function0<LogService?> {
    /**
     * No result is kept here, so every invoke builds a new request and repeats the lookup.
     */
    override operator fun invoke(): LogService? =
        callbacks.getKoin().instanceRegistry.resolve(
            InstanceRequest(
                name,
                LogService::class,
                scope,
                parameters
            )
        )
}
