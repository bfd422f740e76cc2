// Stand-in for Koin 1.0's API as this app calls it (Koin 1.0 is not served here); a small working container.
package org.koin.android.viewmodel.ext.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.core.instance.InstanceRequest
import org.koin.standalone.StandAloneContext
import kotlin.reflect.KClass

/**
 * View model of the owner (a Fragment or FragmentActivity): created once per owner through
 * ViewModelProvider from the container's definition (a plain factory { }), then kept by the owner.
 */
inline fun <reified T : ViewModel> ViewModelStoreOwner.viewModel(): Lazy<T> = viewModelByClass(T::class)

fun <T : ViewModel> ViewModelStoreOwner.viewModelByClass(clazz: KClass<T>): Lazy<T> =
    lazy { ViewModelProvider(this, ContainerViewModelFactory).get(clazz.java) }

private object ContainerViewModelFactory : ViewModelProvider.Factory {
    /**
     * Unlike Koin 1.0's viewModel(), this stub passes no name or parameters.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        StandAloneContext.getKoin().koinContext.instanceRegistry.resolve(InstanceRequest("", modelClass.kotlin, null, null))
}
