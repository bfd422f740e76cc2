package hx.infrastructure.coroutine

import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

/**
 * A fragment that is also a [CoroutineScope] on the main thread. The scope lives as long as the
 * fragment instance, not its view: coroutines are cancelled in [onDestroy].
 */
abstract class ScopedFragment : Fragment(), CoroutineScope {

    private val job = Job()

    /**
     * Coroutines started from view code can outlive the view until the fragment itself is
     * destroyed.
     */
    override val coroutineContext: CoroutineContext = job + Dispatchers.Main

    override fun onDestroy() {
        super.onDestroy()
        // The job is never recreated; new launches after this are cancelled at once.
        job.cancel()
    }
}
