/*
 * Looks up an ISettingsSpDataSource on demand from the Koin container reached through the given
 * ComponentCallbacks, using the stored name, scope and parameters.
 */
package com.privenix.teacher.task.page.home

import android.content.ComponentCallbacks
import com.privenix.teacher.data.ISettingsSpDataSource
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.scope.Scope

class SettingsSpDataSourceResolver(
    private val callbacks: ComponentCallbacks,
    private val name: String,
    private val scope: Scope?,
    private val parameters: ParametersDefinition?
) : Function0<ISettingsSpDataSource?> {
    /**
     * No result is kept here, so every invoke builds a new request and repeats the lookup of the
     * data source.
     */
    override operator fun invoke(): ISettingsSpDataSource? =
        callbacks.getKoin().instanceRegistry.resolve(
            InstanceRequest(
                name,
                ISettingsSpDataSource::class,
                scope,
                parameters
            )
        )
}
