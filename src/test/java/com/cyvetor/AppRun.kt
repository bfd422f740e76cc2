package com.cyvetor

import android.os.Looper
import com.privenix.teacher.base.BaseFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Starts MainActivity under Robolectric and reads the page on top, for the start command and tests. */
object AppRun {
    fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    fun idle() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** The route of the page on top (its fragment tag), or null when no page is shown. */
    fun topPage(activity: MainActivity): String? =
        activity.supportFragmentManager.fragments.lastOrNull { it is BaseFragment }?.tag

    fun describe(activity: MainActivity): String =
        "page on top: ${topPage(activity) ?: "none"}" +
            (ShadowToast.getTextOfLatestToast()?.let { "; toast: $it" } ?: "")
}
