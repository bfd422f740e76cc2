/*
 * Resolves an IUserRepository from the Koin container reached through the given component. Each
 * call builds a fresh request from the stored name, scope and parameters, and the result is
 * returned as nullable.
 */
package com.privenix.teacher.eval.page.eval

import android.content.ComponentCallbacks
import com.privenix.teacher.data.IUserRepository
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.scope.Scope

class InjectUserRepository(
    private val callbacks: ComponentCallbacks,
    private val name: String,
    private val scope: Scope?,
    private val parameters: ParametersDefinition?
) : () -> IUserRepository? {
    override fun invoke(): IUserRepository? {
        return callbacks.getKoin().instanceRegistry.resolve(InstanceRequest(name, IUserRepository::class, scope, parameters))
    }
}
