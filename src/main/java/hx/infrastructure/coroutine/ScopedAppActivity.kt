package hx.infrastructure.coroutine

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

/**
 * An activity that is also a [CoroutineScope]: `launch{}` runs on the main thread and every
 * coroutine started here is cancelled in [onDestroy].
 */
abstract class ScopedAppActivity : AppCompatActivity(), CoroutineScope {

    private val job = Job()

    /**
     * On the main dispatcher, launch{} runs on the UI thread unless another dispatcher is given.
     */
    override val coroutineContext: CoroutineContext = job + Dispatchers.Main

    override fun onDestroy() {
        super.onDestroy()
        // The job is never recreated: after this, every new launch in this scope is cancelled at
        // once.
        job.cancel()
    }
}
