package hx.infrastructure.android.lifecycle

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * 进程内事件总线：每个事件类一个通道，观察者随 [LifecycleOwner] 的生命周期自动注册、注销
 */
object LiveEventBus {

    /**
     * Marker for the classes that can travel on the bus.
     */
    interface Event

    /**
     * Guarded by synchronized in with(), because it may be called from any thread.
     */
    private val channels = HashMap<Class<*>, Channel<*>>()

    /**
     * The channel of events of exactly [type]; the same instance is returned on every call.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Event> with(type: Class<T>): Channel<T> = synchronized(channels) {
        // The key is the exact class: an event of a subclass travels on that subclass's own
        // channel.
        channels.getOrPut(type) { Channel<T>() } as Channel<T>
    }

    class Channel<T : Event> internal constructor() {

        private val liveData = MutableLiveData<T>()

        /**
         * Number of events emitted so far. Read and written on the main thread only.
         */
        private var version = 0

        private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Safe from any thread. Off the main thread the event is posted to the main looper, one
         * post per event, so unlike LiveData.postValue no event overwrites another before
         * delivery.
         */
        fun emitEvent(event: T) {
            // On the main thread the event is dispatched before emitEvent returns.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                dispatch(event)
            } else {
                mainHandler.post { dispatch(event) }
            }
        }

        private fun dispatch(event: T) {
            // version is raised before setValue, so onChanged sees the new number when the value
            // arrives.
            version++
            liveData.value = event
        }

        /**
         * Must be called on the main thread. Only events emitted after this call reach [block],
         * and only while [owner] is at least STARTED; an owner that was inactive gets the latest
         * of the events it missed when it becomes active again. Removed when [owner] is destroyed.
         */
        fun observe(owner: LifecycleOwner, block: (event: T) -> Unit) {
            liveData.observe(owner, object : Observer<T> {
                // This is captured when observe is called, so events emitted earlier count as
                // already seen.
                private var seenVersion = version

                override fun onChanged(t: T) {
                    // LiveData hands a new observer the value it already holds; that value is an
                    // old event, so it is dropped by comparing versions.
                    if (version > seenVersion) {
                        // The seen version jumps to the latest, so events that an inactive owner
                        // missed are skipped apart from the one LiveData delivers.
                        seenVersion = version
                        block(t)
                    }
                }
            })
        }
    }
}
