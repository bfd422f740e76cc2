package com.privenix.teacher.eval.page.review

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.cyvetor.AppRun
import com.cyvetor.StandIn
import com.privenix.teacher.domain.CanvasPolygon
import com.privenix.teacher.domain.ClassroomFilter
import com.privenix.teacher.domain.DateFilter
import com.privenix.teacher.domain.OrderFilter
import com.privenix.teacher.domain.ReviewInfo
import com.privenix.teacher.domain.UserInfo
import com.privenix.teacher.domain.UserTypeFilter
import com.privenix.teacher.eval.R
import com.privenix.teacher.eval.page.review.component.AudioPlayer
import com.privenix.teacher.eval.page.review.widget.CanvasView
import com.privenix.teacher.eval.page.review.widget.GiftView
import com.privenix.teacher.router.RouterLite
import com.privenix.teacher.task.data.TaskRepository
import com.privenix.teacher.task.page.detail.TaskDetailsViewModel
import com.privenix.teacher.util.formatSimpleTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * The review page as the details page opens it, over the stand-in's evaluated task 7003 (read
 * only). Robolectric's media player stands in for the device's, with the evaluation's length.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReviewPageTest : KoinComponent {

    @Test
    fun reviewPlaysTheEvaluationBackInStepWithTheAudioAndCloses() {
        val user = StandIn.login()
        val activity = AppRun.start()
        val info = reviewInfoAsTheDetailsPageBuildsIt(user, 7003)
        // Registered before the page opens, because the page loads the audio at once and
        // Robolectric's player fails on a data source it has no media info for.
        addMedia(activity, info.audioUrl, info.audioLength.toInt())

        val router: RouterLite by inject(parameters = { parametersOf(activity) })
        // The key is the class's simple name, "ReviewInfo", the same key the details page's review
        // button puts.
        router.route("/eval/review", Bundle().apply { putSerializable(ReviewInfo::class.java.simpleName, info) })
        AppRun.idle()
        assertEquals("/eval/review", AppRun.topPage(activity))
        val page = activity.supportFragmentManager.findFragmentByTag("/eval/review")!!.requireView()
        assertEquals(info.childName, page.findViewById<TextView>(R.id.tvName).text.toString())
        assertEquals(info.teacherName, page.findViewById<TextView>(R.id.tvTeacherName).text.toString())

        // The audio starts by itself; three seconds on, the bar, the time left, the drawing and
        // the demo gif follow it.
        play(3000)
        val seekBar = page.findViewById<SeekBar>(R.id.seekBar)
        assertEquals(info.audioLength.toInt(), seekBar.max)
        // The page learns the position only at a poll, so 500 ms either side of 3000 is allowed.
        assertTrue("${seekBar.progress}", seekBar.progress in 2500..3500)
        // Time left is length minus progress: a 10000 ms evaluation at 3000 shows 7000 formatted.
        assertEquals(formatSimpleTime(info.audioLength - seekBar.progress),
            page.findViewById<TextView>(R.id.tvTimeLength).text.toString())
        assertShownAt(page, info, seekBar.progress)

        // A seek past the gift's time brings the gift and the whole drawing, and the demo goes.
        val gift = info.gifts!!.first()
        // 300 ms past the gift leaves room for the drag's pixel rounding, so the bar still lands
        // after the gift's start.
        seek(seekBar, gift.startTime.toInt() + 300)
        assertTrue("${seekBar.progress}", seekBar.progress > gift.startTime)
        assertShownAt(page, info, seekBar.progress)
        // One child per gift whose time has come.
        assertEquals(1, page.findViewById<GiftView>(R.id.giftView).childCount)

        // A seek back takes the drawing back to that time.
        seek(seekBar, 500)
        // Ovals due after 500 ms must be gone again, so the drawing is redone for the position,
        // not kept.
        assertShownAt(page, info, seekBar.progress)

        page.findViewById<View>(R.id.btnClose).performClick()
        AppRun.idle()
        assertNotEquals("/eval/review", AppRun.topPage(activity))
    }

    @Test
    fun audioLongerThanTheEvaluationSaysIsPlayedOnTheEvaluationsTimeline() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        addMedia(activity, "http://127.0.0.1:8787/files/long.mp3", 120_000)
        val durations = mutableListOf<Int>()
        val positions = mutableListOf<Int>()
        // 60 000 is the evaluation's length; the file is twice that.
        val player = object : AudioPlayer(activity, 60_000) {
            override fun onDurationChanged(length: Int) { durations += length }
            override fun onPositionChanged(position: Int) { positions += position }
            override fun onStateChanged(state: State) {}
        }
        player.loadMedia("http://127.0.0.1:8787/files/long.mp3")
        AppRun.idle()
        // Only the evaluation's length is reported, never the file's 120 000.
        assertEquals(listOf(60_000), durations)
        // Loading starts playback with no call to play.
        assertTrue(player.isPlaying())

        // 30 s on the evaluation's timeline is 60 s into the file, and is reported as 30 s.
        player.seekTo(30_000)
        // No playback time passes; this only lets the poll report the seek.
        play(0)
        assertEquals(30_000, positions.last())
        player.release()
    }

    @Test
    fun withoutAReviewInfoThePageSaysSoAndCloses() {
        val activity = AppRun.start()
        activity.router.route("/eval/review")
        AppRun.idle()
        assertEquals("初始化失败", ShadowToast.getTextOfLatestToast())
        // No user is logged in here, so the login page is left on top once the review page closes.
        assertEquals("/user/login", AppRun.topPage(activity))
    }

    /** What the task list hands the details page, and the details page's own view model. */
    private fun reviewInfoAsTheDetailsPageBuildsIt(user: UserInfo, taskId: Long): ReviewInfo {
        val repository: TaskRepository by inject()
        val task = runBlocking {
            // Evaluated tasks of every user type and classroom; the task must be among them or
            // first throws.
            repository.service.getTasks(true, 1, 0, null, null, 0, user.key).getOrThrow().second
        }.first { it.gid == taskId }
        val viewModel = TaskDetailsViewModel()
        // The filters and audio values the details page gets as arguments from a list row.
        viewModel.init(OrderFilter.Cont.NEWEST_FIRST, UserTypeFilter.Cont.ALL, DateFilter.Cont.ALL, ClassroomFilter.ALL,
            task.audioLength, task.audioUrl, task.submitTime)
        viewModel.refresh(taskId)
        // Loading is asynchronous: up to 100 idles until the details that getReviewInfo reads
        // arrive.
        repeat(100) { if (viewModel.liveTaskDetails.value == null) AppRun.idle() }
        return viewModel.getReviewInfo()
    }

    /** The device's media player for [url]: Robolectric's, told the length of the file. */
    private fun addMedia(activity: Activity, url: String, length: Int) =
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)),
            ShadowMediaPlayer.MediaInfo(length, 0))

    /** Lets [ms] of playback pass, then the player's next poll (every 500 ms) reach the page. */
    private fun play(ms: Long) {
        // The shadow player's position follows the main looper's clock, not real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // The poll runs in real time: 1100 ms spans two 500 ms polls, so one starts after the
        // clock moved.
        Thread.sleep(1100)
        AppRun.idle()
    }

    /** Drags the bar's thumb to [ms] as a finger would, then lets the player's poll reach the page. */
    private fun seek(seekBar: SeekBar, ms: Int) {
        // Maps ms onto the track between the paddings: a 1000 px track with max 10000 puts 3000 ms
        // at paddingLeft + 300.
        val x = seekBar.paddingLeft + (seekBar.width - seekBar.paddingLeft - seekBar.paddingRight) * ms.toFloat() / seekBar.max
        val now = SystemClock.uptimeMillis()
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, seekBar.height / 2f, 0))
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, seekBar.height / 2f, 0))
        play(0)
    }

    /**
     * At [position]: each oval of the drawing is on the canvas once its time has come, in its pen's
     * colour, and the demo gif stands in for the task word within its window.
     */
    private fun assertShownAt(page: View, info: ReviewInfo, position: Int) {
        val canvasView = page.findViewById<CanvasView>(R.id.canvasView)
        val bitmap = Bitmap.createBitmap(canvasView.width, canvasView.height, Bitmap.Config.ARGB_8888)
        canvasView.draw(Canvas(bitmap))
        // Any drawing item other than a V2 oval fails this cast.
        val ovals = info.drawInfo.map { it as CanvasPolygon.V2 }
        assertTrue(ovals.isNotEmpty())
        ovals.forEach {
            // x, y and r are fractions of the canvas: x 0.4 and r 0.1 on 500 px sample column 250,
            // the oval's rightmost point.
            val pixel = bitmap.getPixel(((it.x + it.r) * bitmap.width).toInt(), (it.y * bitmap.height).toInt())
            // An oval is due once its time is at or before the position; pen type 0 is red, any
            // other green.
            val expected = if (it.showTime > position) "none" else if (it.type == 0) "red" else "green"
            val drawn = when {
                Color.alpha(pixel) == 0 -> "none"
                Color.red(pixel) > Color.green(pixel) -> "red"
                else -> "green"
            }
            assertEquals("oval at ${it.showTime} ms, position $position", expected, drawn)
        }
        // Three comma-separated fields; the last two are the demo's window in ms.
        val (_, start, end) = info.gifInfo!!.split(",")
        // The start is excluded and the end included: with 1000 and 4000, 1000 shows no demo and
        // 4000 does.
        val demo = position > start.toInt() && position <= end.toInt()
        assertEquals("demo at $position", demo, page.findViewById<View>(R.id.iv_gif).visibility == View.VISIBLE)
        // The word is INVISIBLE, not GONE, while the demo shows.
        assertEquals(demo, page.findViewById<View>(R.id.tvTaskWord).visibility == View.INVISIBLE)
    }
}
