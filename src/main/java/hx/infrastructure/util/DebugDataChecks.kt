/*
 * Guards code that must run on the main thread, throwing CheckException otherwise.
 */
package hx.infrastructure.util

import android.os.Looper

fun checkUIThread() {
    if (Thread.currentThread() !== Looper.getMainLooper().thread) {
        throw CheckException("current thread: ${Thread.currentThread().name}, need call in UI(main) thread.")
    }
}
