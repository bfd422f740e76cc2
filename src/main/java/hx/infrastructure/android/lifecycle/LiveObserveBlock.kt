package hx.infrastructure.android.lifecycle

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * 在同一个 [LifecycleOwner] 下观察多个 LiveData，例如
 * `LiveObserveBlock(this).apply { liveA.observe { ... }; liveB.observe { ... } }`
 */
class LiveObserveBlock(val lifecycleOwner: LifecycleOwner) {

    /**
     * Observes with [lifecycleOwner]; [block] gets every value LiveData delivers, including the
     * current one on activation.
     */
    fun <T> LiveData<T>.observe(block: (T) -> Unit) {
        // The member LiveData.observe(owner, observer) takes precedence over this extension, so
        // this call does not recurse.
        observe(lifecycleOwner, Observer { block(it) })
    }
}
