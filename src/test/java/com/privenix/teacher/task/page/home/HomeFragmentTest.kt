/*
 * Drives the task home page from AppRun.start() after StandIn.login(), checking tab labels and
 * counts, list contents, filter and classroom reloads, the upload queue, row navigation, the
 * settings button and an expired login. Other tests share the same StandIn data, so expected lists
 * come fresh from StandIn's HTTP endpoint through listed(), and queued evaluations use task ids
 * outside the seed. Helpers find the HomeFragment by its route tag, take snapshots of the paged
 * adapters, and walk the view tree to find the RecyclerView bound to a given adapter.
 */
package com.privenix.teacher.task.page.home

import android.content.Context
import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.cyvetor.AppRun
import com.cyvetor.MainActivity
import com.cyvetor.StandIn
import com.google.android.material.tabs.TabLayout
import com.privenix.teacher.data.IEvalRepository
import com.privenix.teacher.domain.ListTask
import com.privenix.teacher.domain.SubmittingEval
import com.privenix.teacher.domain.SubmittingStage
import com.privenix.teacher.task.R
import hx.infrastructure.collection.ActionResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URL

/** The home page from the app's start with the stand-in's seeded teacher; nothing here changes a seeded task. */
@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest : KoinComponent {

    /**
     * Lets tests put queued evaluations straight into the store, without going through the
     * evaluation pages, so the uploads tab has rows to show.
     */
    private val evalRepository: IEvalRepository by inject()

    /**
     * The cast throws if no fragment carries the "/task/home" tag, which fails the test at that
     * point.
     */
    private fun home(activity: MainActivity) = activity.supportFragmentManager.findFragmentByTag("/task/home") as HomeFragment

    /**
     * The tests use index 0 for the unevaluated tab, 1 for uploads and 2 for evaluated; getTabAt
     * gives null past the last tab, and !! turns that into an exception.
     */
    private fun tab(activity: MainActivity, i: Int) =
        home(activity).requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)!!

    /**
     * currentList is null until the first page arrives; orEmpty makes that an empty list, so the
     * until-conditions keep polling instead of throwing.
     */
    private fun tasks(adapter: PagedListAdapter<ListTask, *>): List<ListTask> = adapter.currentList.orEmpty().toList()

    /** The gids the stand-in lists now under [filters]: other tests may have evaluated or ignored tasks. */
    private fun listed(key: String, filters: String = ""): List<Long> {
        // The base URL property must end with a slash, because the path is appended directly;
        // filters are appended as they are, so each must begin with '&', e.g.
        // "&is_vip=1&classroom_id=302".
        val items = JSONObject(URL("${System.getProperty("standin.baseUrl")}review/task/unevaluated_list?key=$key&order=1&is_today=0&last_task_id=0$filters").readText())
            .getJSONArray("items")
        // Keeps the endpoint's order, so comparisons with the adapters' gids are order-sensitive.
        return (0 until items.length()).map { items.getJSONObject(it).getLong("gid") }
    }

    /**
     * Depth-first search that returns the first RecyclerView in child order whose adapter is this
     * same instance (===), so each tab's list can be told apart.
     */
    private fun recyclerOf(activity: MainActivity, adapter: RecyclerView.Adapter<*>): RecyclerView {
        fun walk(v: View): RecyclerView? = when {
            v is RecyclerView && v.adapter === adapter -> v
            v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { walk(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        // The !! fails the test if no RecyclerView bound to the adapter is attached yet.
        return walk(home(activity).requireView())!!
    }

    /**
     * classroomId 302 and userType 1 are fixed; childName carries the task id, so the row of task
     * 990001 shows "上传测试990001".
     */
    private fun eval(taskId: Long, teacherId: Long, stage: Int) = SubmittingEval().apply {
        this.taskId = taskId; this.teacherId = teacherId; this.stage = stage; classroomId = 302; userType = 1
        submitTime = System.currentTimeMillis(); childName = "上传测试$taskId"; courseName = "自然拼读"; lessonName = "Lesson 3"
    }

    @Test
    fun theHomePageShowsTheStandInsTasksInTheirTabsWithCounts() {
        val key = StandIn.login().key
        val activity = AppRun.start()
        assertEquals("/task/home", AppRun.topPage(activity))
        val home = home(activity)
        // listed(key) is requested again on every poll, so the order and contents are compared
        // against StandIn's current state, not a stale copy.
        AppRun.until("both lists") { tasks(home.unevaluatedTaskAdapter).map { it.gid } == listed(key) && tasks(home.evaluatedTaskAdapter).isNotEmpty() }
        // The first tab's label carries the number of tasks StandIn lists at that moment.
        AppRun.until("the count") { tab(activity, 0).text == "未点评(${listed(key).size})" }
        assertEquals("上传中(0)", tab(activity, 1).text)
        assertEquals("已点评", tab(activity, 2).text)
        // A sideways drag that no list takes turns no page: only the tabs do.
        val pager = home.requireView().findViewById<ViewPager>(R.id.pager)
        // Feeds a drag from 90% to 10% of the pager's width at y = 10, one event every 20 ms,
        // straight into onTouchEvent; currentItem staying 0 shows that the pager does not turn on
        // a swipe.
        listOf(MotionEvent.ACTION_DOWN to 0.9f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_MOVE to 0.1f, MotionEvent.ACTION_UP to 0.1f)
            .forEachIndexed { i, (action, x) -> pager.onTouchEvent(MotionEvent.obtain(0, 20L * i, action, pager.width * x, 10f, 0)) }
        assertEquals(0, pager.currentItem)
        // Task 7001 was evaluated in the seed, so it stays in the evaluated tab whatever other tests do.
        assertTrue(tasks(home.evaluatedTaskAdapter).any { it.gid == 7001L })
        // The parent-feedback mark: the seed gives 7001 feedback and 7002 none.
        tab(activity, 2).select()
        val rows = recyclerOf(activity, home.evaluatedTaskAdapter)
        // Rows scrolled out of view have no view holder, so this scrolls to the task's position
        // and waits for one to be bound before reading the mark's visibility.
        fun mark(gid: Long): Int {
            val position = tasks(home.evaluatedTaskAdapter).indexOfFirst { it.gid == gid }
            rows.scrollToPosition(position)
            AppRun.until("the row of $gid") { rows.findViewHolderForAdapterPosition(position) != null }
            return rows.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.tvEvaluated).visibility
        }
        assertEquals(View.VISIBLE, mark(7001))
        assertEquals(View.GONE, mark(7002))
        val spinner = home.requireView().findViewById<Spinner>(R.id.spinnerClassroom)
        AppRun.until("the classrooms") { spinner.adapter != null }
        // The first entry covers every classroom; the entries after it are StandIn's classrooms.
        assertEquals(listOf("全部班级", "一年级(1)班", "二年级(3)班"), (spinner.adapter as HomeSpinnerAdapter).arrText.toList())
    }

    @Test
    fun aFilterAndAClassroomChangeReloadTheLists() {
        val key = StandIn.login().key
        val activity = AppRun.start()
        val home = home(activity)
        AppRun.until("the list") { tasks(home.unevaluatedTaskAdapter).map { it.gid } == listed(key) }
        home.requireView().findViewById<Button>(R.id.btnFilter).performClick()
        // The filter opens a PopupWindow and not a dialog, so its content is taken from
        // Robolectric's latest popup.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        popup.findViewById<Button>(R.id.btnVip).performClick()
        popup.findViewById<Button>(R.id.btnConfirm).performClick()
        AppRun.until("the VIP list") { tasks(home.unevaluatedTaskAdapter).map { it.gid } == listed(key, "&is_vip=1") }
        assertTrue(tasks(home.unevaluatedTaskAdapter).all(ListTask::isVip))

        val spinner = home.requireView().findViewById<Spinner>(R.id.spinnerClassroom)
        AppRun.until("the classrooms") { spinner.adapter != null }
        // The classroom is picked by its label's index in the adapter's labels, not by a fixed
        // position.
        spinner.setSelection((spinner.adapter as HomeSpinnerAdapter).arrText.indexOf("二年级(3)班"))
        // The VIP filter set earlier still applies after the classroom changes, so both query
        // parameters are expected.
        AppRun.until("the classroom's VIP list") { tasks(home.unevaluatedTaskAdapter).map { it.gid } == listed(key, "&is_vip=1&classroom_id=302") }
        assertTrue(tasks(home.unevaluatedTaskAdapter).all { it.isVip && it.classroomTitle == "二年级(3)班" })
        AppRun.until("the count") { tab(activity, 0).text == "未点评(${listed(key, "&is_vip=1&classroom_id=302").size})" }
    }

    @Test
    fun theUploadsTabListsQueuedEvaluationsAndDeletesThem() {
        val user = StandIn.login()
        val activity = AppRun.start()
        tab(activity, 1).select()
        // Task ids outside the seed: nothing here may reach a seeded task.
        runBlocking { assertEquals(ActionResult.Success, evalRepository.insertEval(eval(990001, user.gid, SubmittingStage.RECORD_UPLOADED))) }
        val adapter = home(activity).submittingAdapter
        AppRun.until("the queued evaluation") { adapter.itemCount == 1 }
        assertEquals("上传中(1)", tab(activity, 1).text)
        val row = recyclerOf(activity, adapter).also { AppRun.until("the row") { it.childCount == 1 } }.getChildAt(0)
        assertEquals("上传测试990001", row.findViewById<TextView>(R.id.tvName).text)
        // A queued evaluation at the RECORD_UPLOADED stage is expected to show progress 40.
        assertEquals(40, row.findViewById<ProgressBar>(R.id.progressBar).progress)
        assertEquals(View.GONE, row.findViewById<Button>(R.id.btnRetry).visibility)
        // Deleting removes the row from the adapter and brings the tab's count back to 0.
        row.findViewById<Button>(R.id.btnDelete).performClick()
        AppRun.until("the deletion") { adapter.itemCount == 0 }
        assertEquals("上传中(0)", tab(activity, 1).text)
    }

    @Test
    fun uploadsLeftFromBeforeTheStartAreMarkedFailedAndOfferedForRetry() {
        val user = StandIn.login()
        // Stored before the app starts, at the ENCODED stage, so startup finds it already in the
        // queue.
        runBlocking { evalRepository.insertEval(eval(990002, user.gid, SubmittingStage.ENCODED)) }
        val activity = AppRun.start()
        // The dialog appears at startup because of the stored entry; dismissing it with the
        // negative button must still leave the entry in the list.
        AppRun.until("the dialog") { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        tab(activity, 1).select()
        val adapter = home(activity).submittingAdapter
        val recycler = recyclerOf(activity, adapter)
        // The list first shows the row as stored, then as marked failed.
        AppRun.until("the failed row") { recycler.childCount == 1 && recycler.getChildAt(0).findViewById<TextView>(R.id.tvError).visibility == View.VISIBLE }
        assertEquals(1, adapter.itemCount)
        assertEquals(View.VISIBLE, recycler.getChildAt(0).findViewById<Button>(R.id.btnRetry).visibility)
    }

    @Test
    fun aRowOpensItsDetails() {
        StandIn.login()
        val activity = AppRun.start()
        val home = home(activity)
        AppRun.until("the list") { tasks(home.unevaluatedTaskAdapter).isNotEmpty() }
        val recycler = recyclerOf(activity, home.unevaluatedTaskAdapter)
        AppRun.until("the rows") { recycler.childCount > 0 }
        // getChildAdapterPosition maps the first attached row to its adapter index, so first is
        // the task that row shows, which need not be index 0.
        val first = tasks(home.unevaluatedTaskAdapter)[recycler.getChildAdapterPosition(recycler.getChildAt(0))]
        recycler.getChildAt(0).performClick()
        AppRun.idle()
        assertEquals("/task/details", AppRun.topPage(activity))
        // The details page gets the tapped row's gid as its taskId argument.
        assertEquals(first.gid, activity.supportFragmentManager.findFragmentByTag("/task/details")!!.arguments!!.getLong("taskId"))
    }

    @Test
    fun theSettingsButtonOpensSettings() {
        StandIn.login()
        val activity = AppRun.start()
        home(activity).requireView().findViewById<Button>(R.id.btnSettings).performClick()
        AppRun.idle()
        assertEquals("/user/settings", AppRun.topPage(activity))
    }

    @Test
    fun anExpiredLoginLogsOutToTheLoginPage() {
        // Stores a key that StandIn does not accept, under the preferences the app reads at start,
        // so the app opens as if logged in with gid 9001.
        RuntimeEnvironment.getApplication().getSharedPreferences("teacher_dashboard", Context.MODE_PRIVATE)
            .edit().putString("key", "expired-key").putLong("gid", 9001).commit()
        val activity = AppRun.start()
        AppRun.until("the dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the dialog logs out and routes to the login page.
        AppRun.until("the login page") { AppRun.topPage(activity) == "/user/login" }
    }
}
