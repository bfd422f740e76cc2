/*
 * Reads and drives the page whose fragment carries the tag that AppRun.topPage gives for the
 * activity. Views are found inside that fragment's view, and each tap or route change is followed
 * by AppRun.idle.
 */
package com.privenix.teacher.user

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cyvetor.AppRun
import com.cyvetor.MainActivity
import org.robolectric.shadows.ShadowToast

/** The page on top of [activity] as the user sees it: its views by id, typing, tapping, waiting. */
class Page(private val activity: MainActivity) {
    val route: String? get() = AppRun.topPage(activity)

    /**
     * Fails at the !! when no fragment has that tag, and at requireView if the fragment has no
     * view yet.
     */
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

    fun until(what: String, done: () -> Boolean) = AppRun.until(what, activity, done)

    val toast: String? get() = ShadowToast.getTextOfLatestToast()?.toString()
}
