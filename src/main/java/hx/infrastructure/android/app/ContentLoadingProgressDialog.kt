package hx.infrastructure.android.app

import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * A loading dialog that, like ContentLoadingProgressBar, stays up for at least [MIN_SHOW_TIME] ms
 * once shown, so a quick load does not make it flash. A dismiss that comes sooner is postponed;
 * cancel, a finishing activity and a configuration change dismiss at once.
 */
class ContentLoadingProgressDialog(
    private val activity: Activity,
    themeResId: Int
) : Dialog(activity, themeResId) {

    /**
     * The delayed dismiss runs on the main thread, where Dialog expects dismiss to be called.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Uptime at which the dialog was last shown, or -1 when it is not showing.
     */
    private var shownAt = -1L

    /**
     * This is one reused instance, so removeCallbacks can drop a pending dismiss.
     */
    private val delayedDismiss = Runnable { dismissNow() }

    init {
        setOwnerActivity(activity)
    }

    override fun onStart() {
        super.onStart()
        shownAt = SystemClock.uptimeMillis()
    }

    override fun onStop() {
        // Once the dialog has stopped, a pending delayed dismiss has nothing left to do.
        handler.removeCallbacks(delayedDismiss)
        shownAt = -1L
        super.onStop()
    }

    override fun cancel() {
        // The user asked for it, so there is nothing to smooth over.
        shownAt = -1L
        super.cancel()
    }

    override fun dismiss() {
        // Repeated dismiss calls never stack: only the latest delay stays pending.
        handler.removeCallbacks(delayedDismiss)
        // For example, shown at 1000 and dismissed at 1200, remaining is 300, so the dialog goes
        // at 1500.
        val remaining = shownAt + MIN_SHOW_TIME - SystemClock.uptimeMillis()
        if (shownAt < 0 || remaining <= 0 || activity.isFinishing || activity.isChangingConfigurations) {
            dismissNow()
        } else {
            handler.postDelayed(delayedDismiss, remaining)
        }
    }

    /**
     * This bypasses the minimum show time.
     */
    private fun dismissNow() = super.dismiss()

    companion object {
        const val MIN_SHOW_TIME = 500L
    }
}
