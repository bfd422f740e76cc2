package hx.infrastructure.coroutine

import androidx.fragment.app.DialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

/**
 * A dialog fragment that is also a [CoroutineScope] on the main thread; coroutines are cancelled
 * in [onDestroy], so dismissing the dialog cancels them once the fragment is destroyed.
 */
abstract class ScopedDialogFragment : DialogFragment(), CoroutineScope {

    private val job = Job()

    /**
     * On the main dispatcher, launch{} runs on the UI thread unless another dispatcher is given.
     */
    override val coroutineContext: CoroutineContext = job + Dispatchers.Main

    override fun onDestroy() {
        super.onDestroy()
        // The job is never recreated, so this instance cannot start coroutines again after
        // destruction.
        job.cancel()
    }
}
