package hx.infrastructure.coroutine

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

/**
 * A view model that is also a [CoroutineScope] on the main thread; coroutines outlive
 * configuration changes and are cancelled in [onCleared].
 */
abstract class ScopedViewModel : ViewModel(), CoroutineScope {

    private val job = Job()

    /**
     * The main dispatcher is used, so the results of launch{} may set LiveData values directly.
     */
    override val coroutineContext: CoroutineContext = job + Dispatchers.Main

    override fun onCleared() {
        super.onCleared()
        // The job is never recreated; a cleared view model cannot launch again.
        job.cancel()
    }
}
