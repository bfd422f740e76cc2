package com.privenix.teacher.task.page.detail

import android.Manifest
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import com.cyvetor.AppRun
import com.cyvetor.MainActivity
import com.cyvetor.StandIn
import com.privenix.teacher.domain.ListTask
import com.privenix.teacher.domain.ReviewInfo
import com.privenix.teacher.domain.TaskDetails
import com.privenix.teacher.domain.UserTypeFilter
import com.privenix.teacher.task.R
import com.privenix.teacher.task.data.TaskRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The task details page from the app's start against the stand-in, with tasks of classroom 301:
 * 7001 and 7007 are only read, 7010 -> 7007 is the VIP order Next walks, 7009 (the classroom's
 * one trial pupil's pending task) is ignored and 7002 is recommended.
 */
@RunWith(RobolectricTestRunner::class)
class TaskDetailsPageTest : KoinComponent {
    private val tasks: TaskRepository by inject()
    /**
     * Set by open(); listed() sends it, so it needs open() first.
     */
    private lateinit var key: String
    private lateinit var activity: MainActivity

    @Test
    fun thePageShowsThePupilTheTaskAndThePreviousTask() {
        open(7007, evaluated = false)
        assertEquals("小明", text(R.id.tvUserName))
        assertEquals("明明爸爸", text(R.id.tvWechatName))
        assertEquals("上海 | 1年级 | 一年级(1)班 | 张顾问", text(R.id.tvUserInfo))
        assertEquals("120", text(R.id.tvKeepingDays))
        assertEquals("3", text(R.id.tvSubmissionTimes))
        assertTrue(text(R.id.tvTaskInfo), text(R.id.tvTaskInfo).startsWith("自然拼读：Lesson 3 字母 C\n提交时间："))
        assertEquals("自然拼读：Lesson 2 字母 B", text(R.id.tvPreviousCourseName))
        assertEquals("孩子说要继续加油", text(R.id.tvPreviousFeedback))
        // A pending task shows Next and the evaluation block, not the buttons of an evaluated one.
        assertTrue(shown(R.id.btnNext) && shown(R.id.blockEvaluation))
        assertFalse(shown(R.id.btnRecommend) || shown(R.id.btnNavigateToWechat))
    }

    @Test
    fun nextLoadsTheNextTaskUnderTheListsFiltersAndSaysWhenThereIsNone() {
        // Only VIP pupils' tasks, so Next walks 7010 then 7007.
        open(7010, evaluated = false, isVip = UserTypeFilter.JUST_VIP)
        click(R.id.btnNext)
        until("task 7007 shown") { text(R.id.tvTaskInfo).endsWith("编号：7007") }
        click(R.id.btnNext)
        until("the no-next toast") { ShadowToast.showedToast("没有下一个作业了") }
        // With no next task the page stays on 7007.
        assertTrue(text(R.id.tvTaskInfo).endsWith("编号：7007"))
    }

    @Test
    fun ignoreSendsTheChosenReasonThenMovesOn() {
        // Only trial pupils' tasks, the filter Next keeps after the ignore.
        open(7009, evaluated = false, isVip = UserTypeFilter.JUST_EXP)
        // A run before this one against the same stand-in has ignored it already.
        val pending = listed(false).any { it.gid == 7009L }
        click(R.id.btnIgnore)
        AppRun.idle()
        // Exactly one ignore dialog must be open.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<IgnoreTaskDialogFragment>().single()
        dialog.requireView().findViewById<RadioButton>(R.id.i3).performClick()
        dialog.requireView().findViewById<View>(R.id.btnConfirm).performClick()
        if (pending) {
            // The task leaves the list, and Next finds no other trial pupil's task in the classroom.
            until("the no-next toast") { ShadowToast.showedToast("没有下一个作业了") }
            assertFalse(listed(false).any { it.gid == 7009L })
            assertFalse(dialog.isAdded)
        } else {
            // The server's error code and message come through as the toast.
            until("the stand-in's answer") { ShadowToast.showedToast("40013, 该作业已处理") }
        }
    }

    @Test
    fun recommendMarksTheEvaluatedTaskAtTheStandIn() {
        open(7002, evaluated = true)
        click(R.id.btnRecommend)
        until("the recommended mark") { text(R.id.btnRecommend) == "已推荐" }
        // The mark is stored at the server, not only shown on the button.
        assertTrue(listed(true).single { it.gid == 7002L }.recommended)
    }

    @Test
    fun reviewAndEvaluateOpenTheEvalPagesWithTheTask() {
        open(7001, evaluated = true)
        // Read under the same "ReviewInfo" key the review page reads.
        val review = routed("/eval/review") { click(R.id.btnNavigateToWechat) }.getSerializable("ReviewInfo") as ReviewInfo
        assertEquals("王老师", review.teacherName)
        assertEquals("Lesson 1 字母 A", review.taskWord)
        assertTrue(review.audioUrl.endsWith("seed-7001.wav"))

        // The teacher has let the app use the microphone, which the evaluation page needs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // open() logs in and starts the app again for the second task.
        open(7007, evaluated = false)
        val details = routed("/eval/eval") { click(R.id.btnEvaluate) }.getSerializable("taskDetails") as TaskDetails
        assertEquals(7007L, details.currentTask.gid)
    }

    /**
     * The app's start with a stored user, then the page of [gid] opened with the bundle a row of
     * the home lists of classroom 301 gives (MainTaskToEvaluateHolder), newest first.
     */
    private fun open(gid: Long, evaluated: Boolean, isVip: UserTypeFilter = UserTypeFilter.ALL) {
        // A fresh login for each open; the list requests send its key.
        key = StandIn.login().key
        activity = AppRun.start()
        // A task missing from the list, like an already ignored one, leaves out the row's extras
        // below.
        val task = listed(evaluated, isVip).firstOrNull { it.gid == gid }
        activity.router.route("/task/details", Bundle().apply {
            putBoolean("evaluated", evaluated)
            putLong("taskId", gid)
            putInt("taskOrder", 1)
            putInt("isVip", isVip.toNonNullInt())
            putInt("isToday", 0)
            putLong("classroomId", 301)
            task?.run {
                putLong("audioTime", audioLength)
                putString("audioUrl", audioUrl)
                putLong("evaluationTime", submitTime)
                putBoolean("recommend", recommended)
                putLong("userId", userId)
                putLong("courseId", courseId)
                putLong("homeworkId", homeworkId)
            }
        })
        // The page fills in after opening, so both the route and the task's number are waited for.
        until("task $gid shown") { AppRun.topPage(activity) == "/task/details" && text(R.id.tvTaskInfo).endsWith("编号：$gid") }
    }

    /** Classroom 301's list as the home page loads it through the app's own service. */
    private fun listed(evaluated: Boolean, isVip: UserTypeFilter = UserTypeFilter.ALL): List<ListTask> = runBlocking {
        // ALL's int, -1, goes as null, meaning no user-type filter; 301 limits the list to the
        // classroom.
        tasks.service.getTasks(evaluated, 1, 0, isVip.toNonNullInt().takeIf { it != -1 }, 301, 0, key).getOrThrow().second
    }

    /** The arguments of the page [action] routes to at [path]. */
    private fun routed(path: String, action: () -> Unit): Bundle {
        action()
        until("$path on top") { AppRun.topPage(activity) == path }
        // The routed page's fragment is tagged with its path.
        return activity.supportFragmentManager.findFragmentByTag(path)!!.requireArguments()
    }

    private fun page() = activity.supportFragmentManager.findFragmentByTag("/task/details")!!.requireView()
    private fun text(id: Int) = page().findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = page().findViewById<View>(id).visibility == View.VISIBLE
    private fun click(id: Int) = page().findViewById<View>(id).performClick()

    private fun until(what: String, done: () -> Boolean) = AppRun.until(what, activity, done)
}
