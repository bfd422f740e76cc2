/*
 * Robolectric tests that start the app through AppRun, drive pages with Page, and check views,
 * toasts and what the Koin-injected user repository and settings source hold afterwards. The debug
 * test wraps its confirming click in refusingExit, so the app's process exit surfaces as an
 * exception instead of ending the run.
 */
package com.privenix.teacher.user

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyvetor.AppRun
import com.cyvetor.MainActivity
import com.cyvetor.StandIn
import com.privenix.teacher.data.ISettingsSpDataSource
import com.privenix.teacher.data.IUserRepository
import com.privenix.teacher.router.RouterLiteImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.Permission

/** The debug and statistic pages, opened from the app's start through its router. */
@RunWith(RobolectricTestRunner::class)
class UserPagesTest : KoinComponent {
    private val users: IUserRepository by inject()
    private val settings: ISettingsSpDataSource by inject()

    @Test
    fun theDebugPageSavesTheBaseUrlAndRestartsTheApp() {
        val activity = AppRun.start()
        val page = Page(activity)
        page.tap(R.id.btnDebug)
        assertEquals("/user/debug", page.route)
        assertEquals("http://127.0.0.1:8787/manager/", page.text(R.id.tvBaseUrl))
        // Preset buttons only fill the edit box. The assertion on customBaseUrl further down shows
        // that none of them stored anything.
        page.tap(R.id.btnTest)
        assertEquals("https://consoletest.teacher-app.example/manager/", page.text(R.id.etBaseUrl))
        page.tap(R.id.btnQA)
        assertEquals("https://qa.teacher-app.example/manager/", page.text(R.id.etBaseUrl))
        page.tap(R.id.btnProd)
        assertEquals("https://console.teacher-app.example/manager/", page.text(R.id.etBaseUrl))
        // An empty box and a non-http scheme are each refused with a toast. The stored URL keeps
        // the value that tvBaseUrl showed on entry.
        page.type(R.id.etBaseUrl, "")
        page.tap(R.id.btnConfirm)
        assertEquals("空的怎么行！", page.toast)
        page.type(R.id.etBaseUrl, "ftp://127.0.0.1:8787/manager/")
        page.tap(R.id.btnConfirm)
        assertEquals("url请带上 http:// 或者 https:// 的scheme。", page.toast)
        assertEquals("http://127.0.0.1:8787/manager/", settings.customBaseUrl)

        // The restart ends the process with Runtime.exit(0), which would end the test's JVM: the exit
        // is refused here, after the page has saved the URL and relaunched MainActivity.
        page.type(R.id.etBaseUrl, "http://localhost:8787/manager/")
        // The click is made directly so that the SecurityException from the refused exit leaves
        // performClick and is caught by assertThrows, which refusingExit then returns. Its message
        // reports status 0.
        val exit = refusingExit { assertThrows(SecurityException::class.java) { page.view<View>(R.id.btnConfirm).performClick() } }
        assertEquals("exit 0", exit.message)
        assertEquals("http://localhost:8787/manager/", settings.customBaseUrl)
        // Robolectric records activity starts on the application, so the next recorded start is
        // the relaunch: MainActivity in a new task.
        val relaunch = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
        assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theStatisticPageShowsTheTeacherAndTheMonthsAndLogsOut() {
        StandIn.login()
        val page = Page(AppRun.start())
        page.open("/user/statistic")
        assertEquals("王老师", page.text(R.id.tvName))
        assertEquals(StandIn.PHONE, page.text(R.id.tvCellphone))
        val rows = page.view<RecyclerView>(R.id.rvStatistic)
        // The months may be filled in after the page opens, so the test waits for at least one row
        // before reading them.
        page.until("the months are shown") { rows.childCount > 0 }
        val months = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.tvMonth).text.toString() }
        // Each month must look like yyyy-MM, and the list must be newest first. With a zero-padded
        // year and month, descending string order is also descending time order.
        assertTrue(months.toString(), months.all { it.matches(Regex("\\d{4}-\\d{2}")) } && months == months.sortedDescending())

        page.tap(R.id.btnLogout)
        page.until("the login page shows") { page.route == "/user/login" }
        assertEquals("", users.user!!.key)
        // no page removed by the log out waits to be resumed by a later close
        assertTrue(RouterLiteImpl.stack.isEmpty())
    }

    /** Runs [block] with the JVM's exit refused (a SecurityException), and gives back the refusal. */
    private fun refusingExit(block: () -> SecurityException): SecurityException {
        // Both checkPermission overloads are emptied, so installing this manager allows every
        // other operation; only checkExit throws.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            return block()
        } finally {
            // The manager is removed in finally so that a failing block does not leave exits
            // refused for later tests in the same JVM.
            System.setSecurityManager(null)
        }
    }
}
