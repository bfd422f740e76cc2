/*
 * Looks up an IEvalRepository on demand from the Koin container reached through the given
 * ComponentCallbacks, using the stored name, scope and parameters.
 */
package com.privenix.teacher.task.page.home

import android.content.ComponentCallbacks
import com.privenix.teacher.data.IEvalRepository
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.scope.Scope

class EvalRepositoryResolver(
    private val callbacks: ComponentCallbacks,
    private val name: String,
    private val scope: Scope?,
    private val parameters: ParametersDefinition?
) : Function0<IEvalRepository?> {
    /**
     * No result is kept here, so every invoke builds a new request and repeats the lookup.
     */
    override operator fun invoke(): IEvalRepository? =
        callbacks.getKoin().instanceRegistry.resolve(
            InstanceRequest(
                name,
                IEvalRepository::class,
                scope,
                parameters
            )
        )
}
