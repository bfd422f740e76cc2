/*
 * Shows a short or long toast from any thread: on the main thread it shows it at once, and on any
 * other thread it posts it to the main looper.
 */
package hx.infrastructure.android.app

import android.app.Application
import android.os.Handler
import android.widget.Toast

class ToastMaker(
    private val app: Application
) {
    fun toast(msg: String, isLong: Boolean = false) {
        // Main-thread callers skip the post, so their toast appears right away.
        if (Thread.currentThread() == app.mainLooper.thread) {
            innerToast(msg, isLong)
        } else {
            Handler(app.mainLooper).post {
                innerToast(msg, isLong)
            }
        }
    }

    private fun innerToast(msg: String, isLong: Boolean) {
        Toast.makeText(app, msg, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT)
            .show()
    }
}
