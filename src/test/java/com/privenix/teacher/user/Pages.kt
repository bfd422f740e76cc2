package com.privenix.teacher.user

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cyvetor.AppRun
import com.cyvetor.MainActivity
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowToast

/** The page on top of [activity] as the user sees it: its views by id, typing, tapping, waiting. */
class Page(private val activity: MainActivity) {
    val route: String? get() = AppRun.topPage(activity)

    fun <V : View> view(id: Int): V = activity.supportFragmentManager.findFragmentByTag(route)!!.requireView().findViewById(id)

    fun text(id: Int): String = view<TextView>(id).text.toString()

    fun type(id: Int, text: String) = view<EditText>(id).setText(text)

    fun tap(id: Int) {
        view<View>(id).performClick()
        AppRun.idle()
    }

    fun open(route: String) {
        activity.router.route(route)
        AppRun.idle()
    }

    /** Idles the main looper until [done] holds, while the app's calls to the stand-in run off it. */
    fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) AppRun.idle()
        assertTrue("$what; ${AppRun.describe(activity)}", done())
    }

    val toast: String? get() = ShadowToast.getTextOfLatestToast()?.toString()
}
