/*
 * Drives the evaluation page through its own views under Robolectric: each test routes
 * "/eval/eval" with task details read from the task service, then clicks, touches and advances the
 * main looper's clock to record, draw, give gifts and score, and checks the toasts, views and what
 * was queued. setUp must run first: it grants the microphone, sends every AudioRecord read to
 * Tone, logs in, swaps the IEvalSubmitter binding for a wrapper and starts the app into activity.
 * The wrapper copies each stored evaluation and its piece size into queued and queuedPieceBytes
 * before handing the task on, so tests can still read them after the upload deletes them.
 */
package com.privenix.teacher.eval.page.eval

import android.Manifest
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.cyvetor.AppRun
import com.cyvetor.MainActivity
import com.cyvetor.Mp3Frames
import com.cyvetor.StandIn
import com.privenix.teacher.component.IEvalSubmitter
import com.privenix.teacher.domain.ReviewInfo
import com.privenix.teacher.domain.SubmittingEval
import com.privenix.teacher.eval.R
import com.privenix.teacher.eval.data.EvalRepository
import com.privenix.teacher.eval.page.eval.widget.CanvasView
import com.privenix.teacher.eval.page.review.ReviewFragment
import com.privenix.teacher.task.data.TaskRepository
import com.warkiz.tickseekbar.TickSeekBar
import hx.infrastructure.android.app.AppInfoProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.instance.BeanDefinition
import org.koin.standalone.KoinComponent
import org.koin.standalone.StandAloneContext
import org.koin.standalone.inject
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Collections
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The evaluation page, opened through the router for a stand-in task of classroom 302 (tasks 7005,
 * 7006, 7008). The recorder, the canvas and the view model read the clock through Robolectric's, so
 * a minute of recording passes in a moment; the microphone gives a steady tone.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [
    "com.privenix.teacher.app",
    "com.privenix.teacher.eval.page.eval.component.record",
    "com.privenix.teacher.eval.page.eval.widget",
    "com.privenix.teacher.eval.page.eval.EvaluationViewModel"])
class EvaluationPageTest : KoinComponent {
    /**
     * Both repositories come from the Koin context through lazy delegates, so they are resolved on
     * first use inside a test, which is always after setUp.
     */
    private val tasks: TaskRepository by inject()
    private val evals: EvalRepository by inject()

    /** The evaluations as stored at the moment they were queued (the upload may delete them later). */
    private val queued = Collections.synchronizedList(mutableListOf<SubmittingEval>())
    /** The recording's size at that moment: the upload deletes the piece once it is encoded. */
    private var queuedPieceBytes = 0L
    /**
     * activity and key are set in setUp; every helper that routes or calls the task service
     * depends on them.
     */
    private lateinit var activity: MainActivity
    private lateinit var key: String

    @Before
    fun setUp() {
        // Granted before the app starts so the page's permission check passes; the last test
        // denies it again to reach the refusal path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // From here on every AudioRecord read is answered by Tone, so recording yields a
        // non-silent signal.
        ShadowAudioRecord.setSource(Tone)
        val user = StandIn.login()
        key = user.key
        val submitter: IEvalSubmitter by inject()
        // Reading the delegate here resolves it now, so real holds the submitter that was bound
        // before the override below is registered.
        val real = submitter
        // Registers a new IEvalSubmitter definition in the live instance registry, so the page's
        // later lookups get this wrapper.
        StandAloneContext.getKoin().koinContext.instanceRegistry.register(BeanDefinition(IEvalSubmitter::class, true, true) {
            object : IEvalSubmitter {
                override fun enqueue(taskId: Long) {
                    // Snapshots the stored row for the logged-in user's gid; getOrThrow makes
                    // enqueue throw if no row is stored for the task.
                    queued += runBlocking { evals.getEval(user.gid, taskId).getOrThrow() }
                    // Measured before real.enqueue, since the upload deletes the piece once it is
                    // encoded; a missing file reads as 0 bytes, which the first test's assertion
                    // rejects.
                    queuedPieceBytes = File(queued.last().recordPiecePaths).length()
                    // Hands on to the app's submitter only after the snapshot, so the copy shows
                    // the row as it was queued.
                    real.enqueue(taskId)
                }
            }
        })
        // Started last, once the permission, the audio source and the override are in place.
        activity = AppRun.start()
    }

    @Test
    fun recordDrawGiftScoreAndSubmit() {
        // Opens task 7006 with its photo already loaded.
        val page = open(7006)
        click(page, R.id.btnRecord)
        // The click's effect is awaited through the status text rather than assumed.
        await("recording") { text(page, R.id.tvStatus) == "正在录音..." }
        // Picks the bad pen before the stroke; the queued canvasData's fourth field is then
        // expected to be "0".
        click(page, R.id.btnBad)
        drawCircle(page.requireView().findViewById(R.id.canvasView))
        val gifts = page.requireView().findViewById<RecyclerView>(R.id.rvGifts)
        await("the gift list") { gifts.childCount > 0 }
        // The second gift in the list; the queued giftInfo's first entry is expected to carry
        // giftType 2.
        gifts.getChildAt(1).performClick()
        // Advances the main looper's clock by 61 s, which the recorder reads, so the piece ends
        // one second past the 60-second minimum and the indicator reads "1:01".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        click(page, R.id.btnRecord)
        // Waits for the paused status before reading the indicator.
        await("the piece") { text(page, R.id.tvStatus) == "暂停" }
        assertEquals("1:01", text(page, R.id.tvRecordIndicator))

        // With a piece over a minute, completing opens the whole-task score dialog instead of a
        // toast.
        click(page, R.id.btnComplete)
        val dialog = ShadowDialog.getLatestDialog() as WholeTaskScoreDialog
        val bar = dialog.findViewById<TickSeekBar>(R.id.tickSeekBar)!!
        // A touch past the bar's right edge drags the thumb to its last tick, which is expected to
        // be stored as wholeScore 4.
        touch(bar, MotionEvent.ACTION_DOWN, bar.width + 10f, bar.height / 2f)
        touch(bar, MotionEvent.ACTION_UP, bar.width + 10f, bar.height / 2f)
        // Marks the words unclear, so isWordsClear is expected to be false.
        dialog.findViewById<Button>(R.id.btnWordsUnclear)!!.performClick()
        dialog.findViewById<Button>(R.id.btnConfirm)!!.performClick()

        // Confirming closes the page, so its route tag leaves the fragment manager.
        await("the page to close") { activity.supportFragmentManager.findFragmentByTag("/eval/eval") == null }
        // single() fails unless exactly one evaluation went through the wrapper.
        val row = queued.single()
        assertEquals(7006L, row.taskId)
        assertEquals(9001L, row.teacherId)
        assertEquals(4, row.wholeScore)
        assertFalse(row.isWordsClear)
        assertTrue(row.recordPiecePaths, queuedPieceBytes > 0)
        // one oval, drawn with the bad (red, 0) pen
        assertEquals("0", row.canvasData.split(",")[3])
        assertEquals(2L, JSONArray(row.giftInfo).getJSONObject(0).getLong("giftType"))
    }

    @Test
    fun aRecordingUnderAMinuteIsRefused() {
        val page = open(7005)
        // Twenty seconds, well under the 60-second minimum.
        recordFor(page, 20)
        click(page, R.id.btnComplete)
        assertEquals("录音小于最小时长(60秒)", ShadowToast.getTextOfLatestToast())
        // open() has already shown a photo dialog, so the latest dialog is not null; the check is
        // only that no score dialog followed it.
        assertFalse(ShadowDialog.getLatestDialog() is WholeTaskScoreDialog)
        // Nothing reached the submitter wrapper.
        assertTrue(queued.isEmpty())
    }

    @Test
    fun previewOpensTheReviewRouteWithTheEncodedRecording() {
        val page = open(7008)
        // Previewing before any recording only shows a toast.
        click(page, R.id.btnPreview)
        assertEquals("没有数据，请先点评", ShadowToast.getTextOfLatestToast())
        // Eight seconds, so the indicator must read "0:08".
        recordFor(page, 8)
        val review = ReviewFragment::class.java
        click(page, R.id.btnPreview)

        // The review page is found by its type among the fragments.
        await("the review page") { activity.supportFragmentManager.fragments.any { review.isInstance(it) } }
        val info = activity.supportFragmentManager.fragments.single { review.isInstance(it) }
            .arguments!!.getSerializable("ReviewInfo") as ReviewInfo
        assertTrue(info.audioLength > 0)
        // audioLength must equal the duration read from the encoded file's mp3 frame headers, so
        // the length matches what was encoded.
        assertEquals(Mp3Frames.durationMs(File(info.audioUrl).readBytes())!!.toLong(), info.audioLength)
        assertEquals("果果", info.childName)
    }

    @Test
    fun withoutItsTaskOrTheMicrophoneThePageClosesWithAMessage() {
        // Routing with no Bundle leaves the page without its task details.
        activity.router.route("/eval/eval")
        AppRun.idle()
        assertEquals("参数有误", ShadowToast.getTextOfLatestToast())
        // The page does not stay in the fragment manager.
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("/eval/eval"))

        // Denied before routing with valid details, so this time only the missing permission
        // closes the page.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val details = runBlocking { tasks.service.getTaskDetails(key, 7005).getOrThrow() }
        activity.router.route("/eval/eval", Bundle().apply { putSerializable("taskDetails", details) })
        AppRun.idle()
        assertEquals("权限不足", ShadowToast.getTextOfLatestToast())
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("/eval/eval"))
    }

    @Test
    fun aPieceResumedWithinTheSameSecondKeepsItsOwnFile() {
        val page = open(7005)
        // Both pieces start early in one second of the wall clock that names their files.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 20)
        // The sleep before this loop ends 20 ms into a new second: at a millisecond part of 730 it
        // lasts 1000 - 730 + 20 = 290 ms. Each pass records and stops one piece, so the two pieces
        // can start within the same second.
        repeat(2) {
            click(page, R.id.btnRecord)
            await("recording") { text(page, R.id.tvStatus) == "正在录音..." }
            click(page, R.id.btnRecord)
            await("the piece") { text(page, R.id.tvStatus) == "暂停" }
        }
        // Piece files are picked out by their "_piece.pcm" suffix in the app's storage path.
        val pieces = File(get<AppInfoProvider>().storagePath()).listFiles { f -> f.name.endsWith("_piece.pcm") }!!
        // Two files, not one overwritten, and each of them holds data.
        assertEquals(2, pieces.size)
        assertTrue(pieces.all { it.length() > 0 })
    }

    @Test
    fun theCanvasKeepsRoundStrokesOnlyAndWritesThemWithADecimalPoint() {
        Locale.setDefault(Locale.GERMANY)
        val page = open(7005)
        // The stroke is drawn while recording, as in the first test.
        click(page, R.id.btnRecord)
        await("recording") { text(page, R.id.tvStatus) == "正在录音..." }
        val canvas = page.requireView().findViewById<CanvasView>(R.id.canvasView)
        drawCircle(canvas)
        // a tap without a move is no oval
        touch(canvas, MotionEvent.ACTION_DOWN, canvas.width / 2f, canvas.height / 2f)
        touch(canvas, MotionEvent.ACTION_UP, canvas.width / 2f, canvas.height / 2f)
        // The canvas's metadata as strings; the first three fields must lie between 0 and 1.
        val oval = canvas.ovalsMetadata()
        // Five fields means a single oval: the tap added nothing.
        assertEquals(oval.toString(), 5, oval.size)
        assertTrue(oval.toString(), oval.take(3).all { it.toDouble() in 0.0..1.0 })
    }

    @Test
    fun aGiftTappedTwiceAsItGoesIsRemovedOnce() {
        val page = open(7005)
        val gifts = page.requireView().findViewById<RecyclerView>(R.id.rvGifts)
        await("the gift list") { gifts.childCount > 0 }
        // Tapping the first gift adds it to the selected list.
        gifts.getChildAt(0).performClick()
        val selected = page.requireView().findViewById<RecyclerView>(R.id.rvGiftSelected)
        await("the selected gift") { selected.childCount == 1 }
        val row = selected.getChildAt(0)
        // the second tap lands on the row already on its way out
        row.performClick()
        // The second tap on the same row view, before anything is idled.
        row.performClick()
        AppRun.idle()
        // After idling, the selected adapter's data is empty: the second tap removed nothing more
        // and did not fail.
        assertEquals(emptyList<Any>(), (selected.adapter as GiftSelectedAdapter).data)
    }

    /**
     * Fetches the task's details with the session key, routes the page with them under
     * "taskDetails", and waits until the task photo is shown; the returned fragment is what the
     * other helpers read their views from.
     */
    private fun open(taskId: Long): EvaluationFragment {
        // getOrThrow fails the test at once if the task service refuses the task.
        val details = runBlocking { tasks.service.getTaskDetails(key, taskId).getOrThrow() }
        activity.router.route("/eval/eval", Bundle().apply { putSerializable("taskDetails", details) })
        AppRun.idle()
        // The page is found by its route tag; the cast fails if another fragment holds that tag.
        val page = activity.supportFragmentManager.findFragmentByTag("/eval/eval") as EvaluationFragment
        // the stand-in gives every task a resized photo too: the teacher takes the original
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.button1).performClick()
        await("the task photo") { page.requireView().findViewById<ImageView>(R.id.imgTask).drawable != null }
        return page
    }

    /**
     * Records one piece of exactly seconds on the looper's clock and checks the indicator; the
     * format fits only under a minute, e.g. 8 gives "0:08" and 20 gives "0:20".
     */
    private fun recordFor(page: EvaluationFragment, seconds: Long) {
        click(page, R.id.btnRecord)
        await("recording") { text(page, R.id.tvStatus) == "正在录音..." }
        // Only the main looper's clock jumps; Tone still sleeps in real time on each read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        click(page, R.id.btnRecord)
        await("the piece") { text(page, R.id.tvStatus) == "暂停" }
        assertEquals(String.format("0:%02d", seconds), text(page, R.id.tvRecordIndicator))
    }

    /**
     * Clicks, then lets AppRun idle the app before the caller checks anything.
     */
    private fun click(page: EvaluationFragment, id: Int) {
        page.requireView().findViewById<View>(id).performClick()
        AppRun.idle()
    }

    private fun text(page: EvaluationFragment, id: Int) = page.requireView().findViewById<TextView>(id).text.toString()

    /**
     * Builds a single-pointer event with down time and event time both now and meta state 0, and
     * dispatches it straight to the view.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /**
     * Traces a circle of radius width / 6 around the view's centre: down at angle 0, 24 moves in
     * 15° steps (PI * i / 12) that return to angle 0 at i = 24, then up there. For a
     * 600-pixel-wide view the radius is 100 pixels.
     */
    private fun drawCircle(canvas: View) {
        val cx = canvas.width / 2f
        val cy = canvas.height / 2f
        val r = canvas.width / 6f
        touch(canvas, MotionEvent.ACTION_DOWN, cx + r, cy)
        for (i in 1..24) touch(canvas, MotionEvent.ACTION_MOVE, (cx + r * cos(PI * i / 12)).toFloat(), (cy + r * sin(PI * i / 12)).toFloat())
        touch(canvas, MotionEvent.ACTION_UP, cx + r, cy)
    }

    /** The device's media framework reads an mp3's duration; Robolectric's needs it told, per file. */
    private inline fun <reified T : Any> get(): T = StandAloneContext.getKoin().koinContext.get()

    private fun await(what: String, done: () -> Boolean) = AppRun.until(what, activity, done)

    /** The microphone: a steady loud tone, each read taking a moment as a device's would. */
    private object Tone : ShadowAudioRecord.AudioRecordSource {
        // Each read sleeps 20 ms of real time, then fills the requested span with a 440 Hz sine of
        // amplitude 8000 at 44100 samples per second, and reports the full size as read. i
        // restarts at 0 on every read, so each buffer starts at phase zero; at i = 25 the angle is
        // 2π·440·25/44100 ≈ 1.567 rad, close to the peak of 8000.
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            Thread.sleep(20)
            for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (8000 * sin(2 * PI * 440 * i / 44100)).toInt().toShort()
            return sizeInShorts
        }
    }
}
