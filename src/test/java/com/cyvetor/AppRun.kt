package com.cyvetor

import android.os.Looper
import com.privenix.teacher.base.BaseFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Starts MainActivity under Robolectric and reads the page on top, for the start command and tests. */
object AppRun {
    fun start(): MainActivity {
        // setup() takes the activity through create, start and resume; idle() then runs whatever
        // those steps posted to the main looper.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    fun idle() {
        // Three rounds with a short sleep give work that finishes on background threads time to
        // post its results back, so they can run in a later round.
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Idles the main looper, while the app's work off it goes on, until [done] holds (a throw counts
     * as not yet); after a minute it fails, naming [what] and the page on top of [activity].
     */
    fun until(what: String, activity: MainActivity? = null, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        // A throw from done counts as false, so a check may touch views or lists that do not exist
        // yet.
        while (!runCatching(done).getOrDefault(false)) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; " +
                (activity?.let(::describe) ?: "toast: ${ShadowToast.getTextOfLatestToast()}"))
            idle()
        }
    }

    /** The route of the page on top (its fragment tag), or null when no page is shown. */
    fun topPage(activity: MainActivity): String? =
        activity.supportFragmentManager.fragments.lastOrNull { it is BaseFragment }?.tag

    fun describe(activity: MainActivity): String =
        "page on top: ${topPage(activity) ?: "none"}" +
            (ShadowToast.getTextOfLatestToast()?.let { "; toast: $it" } ?: "")
}
