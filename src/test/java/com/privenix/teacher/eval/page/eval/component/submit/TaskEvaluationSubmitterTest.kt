/*
 * Checks the app's upload of stored evaluations: recordPieces writes PCM tone files named as the
 * recorder names them, eval builds a SubmittingEval over them, the repository stores it and the
 * app's IEvalSubmitter is enqueued with its task id. Each test then waits through AppRun until
 * stored returns null, and confirms through the task service's evaluated list and the uploaded
 * file that the result is a valid mp3 of the recorded length. One test hides the encoded mp3 to
 * make the upload fail, restores it, marks the rows failed and enqueues again; another checks the
 * preview encoder's output and that the upload encoder still works after it.
 */
package com.privenix.teacher.eval.page.eval.component.submit

import androidx.paging.PagedListAdapter
import com.cyvetor.AppRun
import com.cyvetor.Mp3Frames
import com.cyvetor.StandIn
import com.google.android.material.tabs.TabLayout
import com.privenix.teacher.component.IEvalSubmitter
import com.privenix.teacher.data.IEvalRepository
import com.privenix.teacher.domain.ClassroomFilter
import com.privenix.teacher.domain.DateFilter
import com.privenix.teacher.domain.ListTask
import com.privenix.teacher.domain.OrderFilter
import com.privenix.teacher.domain.SubmittingEval
import com.privenix.teacher.domain.SubmittingStage
import com.privenix.teacher.domain.UserInfo
import com.privenix.teacher.domain.UserTypeFilter
import com.privenix.teacher.eval.data.EvalRepository
import com.privenix.teacher.eval.page.eval.component.encode.FastMp3Encoder
import com.privenix.teacher.eval.page.eval.component.encode.Mp3Encoder
import com.privenix.teacher.eval.page.eval.component.record.ParserFunctions
import com.privenix.teacher.task.R
import com.privenix.teacher.task.data.TaskRepository
import com.privenix.teacher.task.page.home.HomeFragment
import hx.infrastructure.android.app.AppInfoProvider
import hx.infrastructure.collection.ActionResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.PI
import kotlin.math.sin

/**
 * The upload queue against the stand-in: stored evaluations of classroom 302's tasks 7012 and 7011
 * (the two highest that the seed leaves unevaluated) go through the app's own submitter.
 */
@RunWith(RobolectricTestRunner::class)
class TaskEvaluationSubmitterTest : KoinComponent {
    /**
     * The Robolectric application; its filesDir holds the pieces and its cacheDir the preview mp3.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val evals: EvalRepository by inject()
    /**
     * Two repository handles: EvalRepository reads single rows, and IEvalRepository inserts, lists
     * and marks them.
     */
    private val repository: IEvalRepository by inject()
    private val tasks: TaskRepository by inject()
    private val submitter: IEvalSubmitter by inject()
    /**
     * The upload encoder; the preview encoder is built directly in the last test.
     */
    private val mp3Encoder: Mp3Encoder by inject()
    private val appInfo: AppInfoProvider by inject()

    /** Pieces as AudioRecorder writes them: 44.1 kHz mono, samples big-endian, "<time>_piece.pcm" in filesDir. */
    private fun recordPieces(vararg seconds: Double): List<String> = seconds.mapIndexed { n, s ->
        val samples = ShortArray((44100 * s).toInt()) { (sin(2 * PI * 440 * it / 44100) * 8000).toInt().toShort() }
        // Names step back 10 s for each piece still to come, so they differ and sort oldest first:
        // with two pieces, n = 0 is stamped 20 s ago and n = 1 10 s ago.
        val name = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date(System.currentTimeMillis() - 10000L * (seconds.size - n)))
        File(app.filesDir, "${name}_piece.pcm").apply {
            // Two bytes per sample, so 1.5 s gives 66150 samples and 132300 bytes.
            writeBytes(ParserFunctions.shortsToBytes(samples, ByteArray(samples.size * 2), samples.size))
        }.path
    }

    /**
     * One oval in canvasData's five fields, one gift at 1500 ms and a whole score of 4; the pieces
     * are joined with ";" into one string.
     */
    private fun eval(user: UserInfo, taskId: Long, pieces: List<String>, recommended: Boolean) = SubmittingEval(
        taskId = taskId, teacherId = user.gid, recordPiecePaths = pieces.joinToString(";"),
        canvasData = "0.5,0.4,0.1,1,1200", demoData = null, recommended = recommended, isAdoptNewPhoto = false,
        classroomId = 302, userType = 0, submitTime = System.currentTimeMillis(), photoUrl = "", childName = "",
        courseName = "", lessonName = "", wholeScore = 4, isWordsClear = true, giftInfo = "[{\"startTime\":1500,\"giftType\":1}]"
    )

    /** The stored row, or null once the submitter has deleted it. */
    private fun stored(user: UserInfo, taskId: Long): SubmittingEval? =
        runBlocking { evals.getEval(user.gid, taskId) }.let { runCatching { it.getOrThrow() }.getOrNull() }

    /** The task as the evaluated list of classroom 302 shows it, newest evaluation first. */
    private fun evaluated(user: UserInfo, taskId: Long): ListTask? = runBlocking {
        // The task is picked by gid from the list this call returns, and is null when it is not in
        // it.
        tasks.service.getTasks(true, 1, 0, null, 302, 0, user.key)
    }.getOrThrow().second.firstOrNull { it.gid == taskId }

    /** The stored upload is a real mp3 of the recorded length, checked through its frame headers. */
    private fun assertMp3(bytes: ByteArray, recordedMs: Long) {
        // Frame headers are parsed from the raw bytes.
        val frames = Mp3Frames.frames(bytes)
        assertTrue("no MPEG-1 Layer III frame at the start", frames.isNotEmpty())
        // Every frame must be 44.1 kHz, 96 kbps and mono.
        assertTrue(frames.all { it.sampleRate == 44100 && it.kbps == 96 && it.mono })
        // The frames may run up to 200 ms past the recording but never short of it: 2500 ms
        // recorded passes at 2560 ms decoded and fails at 2480.
        assertTrue("${frames.size} frames for $recordedMs ms", Mp3Frames.durationMs(bytes)!! - recordedMs in 0..200)
    }

    @Test
    fun aStoredEvaluationIsEncodedUploadedPostedRecommendedAndDeleted() {
        val user = StandIn.login()
        val activity = AppRun.start()
        // The home page is found by its route tag after start.
        val home = activity.supportFragmentManager.findFragmentByTag("/task/home") as HomeFragment
        val countTab = home.requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!
        fun shown(adapter: PagedListAdapter<ListTask, *>) = adapter.currentList.orEmpty().map { it.gid }
        // Waits until the unevaluated list has loaded and the first tab's text carries a number.
        AppRun.until("the home page's list and count") { home.unevaluatedTaskAdapter.currentList != null && countTab.text!!.contains(Regex("\\d")) }
        // The first number in that tab's text is the unevaluated count before this evaluation.
        val count = "\\d+".toRegex().find(countTab.text!!)!!.value.toInt()
        // Against a stand-in that already holds this evaluation (a rerun) the count stays.
        val countAfter = if (7012L in shown(home.unevaluatedTaskAdapter)) count - 1 else count
        // 1.5 s and 1.0 s of tone, so the upload is expected to last 2500 ms.
        val pieces = recordPieces(1.5, 1.0)
        // insertEval must report success before anything is enqueued.
        assertEquals(ActionResult.Success, runBlocking { repository.insertEval(eval(user, 7012, pieces, true)) })

        submitter.enqueue(7012)
        // The row's deletion is what shows the evaluation went through.
        AppRun.until("the row to go") { stored(user, 7012) == null }
        // The pieces are deleted along with it.
        assertTrue(pieces.none { File(it).exists() })
        // The home page reloads with no pull to refresh once the evaluation is posted.
        AppRun.until("the home page's reload") {
            countTab.text == "未点评($countAfter)" && 7012L in shown(home.evaluatedTaskAdapter)
        }
        // And 7012 has left the unevaluated list.
        assertFalse(7012L in shown(home.unevaluatedTaskAdapter))

        val task = evaluated(user, 7012)
        assertNotNull("7012 is not in the evaluated list", task)
        // The recommended flag given to eval reaches the server.
        assertTrue(task!!.recommended)
        val url = task.audioUrl!!
        assertTrue(url, url.startsWith("https://up.storage.example/files/") && url.endsWith(".mp3"))
        // The uploaded mp3 is read back from the URL the task list reports.
        val mp3 = URL(url).readBytes()
        assertMp3(mp3, 2500)
        // The task's audioLength equals the uploaded file's duration by its frames.
        assertEquals(Mp3Frames.durationMs(mp3), task.audioLength)
    }

    @Test
    fun anEvaluationWhoseUploadFailsIsKeptMarkedFailedAndGoesThroughOnRetry() {
        val user = StandIn.login()
        AppRun.start()
        // One piece of 1.2 s, expected back as a 1200 ms upload.
        val pieces = recordPieces(1.2)
        // Encoded earlier by the app; its mp3 is not on storage when the upload starts.
        val mp3 = File(mp3Encoder.encoding(pieces))
        // Moved aside so the stored path names no file when the upload runs; the rename must
        // succeed for the failure to follow.
        val aside = File(mp3.path + ".aside").also { assertTrue(mp3.renameTo(it)) }
        runBlocking {
            repository.insertEval(eval(user, 7011, pieces, false).apply {
                // Stored at the ENCODED stage with the mp3's path and length, so the submitter
                // starts from the encoded file.
                stage = SubmittingStage.ENCODED
                fullRecordPath = mp3.path
                // The length is read from the moved file, since the stored path names no file at
                // this point.
                fullRecordLength = Mp3Frames.durationMs(aside.readBytes())!!
            })
        }

        submitter.enqueue(7011)
        // The loop marks the row failed, then toasts.
        AppRun.until("the failure toast") { ShadowToast.getTextOfLatestToast()?.startsWith("上传失败") == true }
        // The exact failure message for the missing file.
        assertEquals("上传失败：文件不存在", ShadowToast.getTextOfLatestToast())
        val failed = stored(user, 7011)!!
        // The row stays, flagged failed and still at ENCODED, and its pieces are kept for the
        // retry.
        assertTrue(failed.isFailed)
        assertEquals(SubmittingStage.ENCODED, failed.stage)
        assertTrue(pieces.all { File(it).exists() })

        // The uploads tab, as the home page does: lists the stored rows, marks them failed, retries.
        assertTrue(aside.renameTo(mp3))
        val rows = runBlocking {
            // Lists every stored row for the user with no filter, newest first.
            repository.getEvals(user.gid, DateFilter.ALL, OrderFilter.NEWEST_FIRST, UserTypeFilter.ALL.toNonNullInt(), ClassroomFilter.ALL)
        }.getOrThrow()
        // Only 7011 is stored, and its failed flag has survived the first run.
        assertEquals(listOf(7011L), rows.map { it.taskId })
        assertTrue(rows[0].isFailed)
        // Marks every row failed before the retry.
        assertEquals(ActionResult.Success, runBlocking { repository.markAllEvalAsFailed() })
        submitter.enqueue(7011)
        AppRun.until("the row to go") { stored(user, 7011) == null }
        // Once uploaded, the encoded mp3 is deleted too.
        assertFalse(mp3.exists())

        val task = evaluated(user, 7011)
        assertNotNull("7011 is not in the evaluated list", task)
        assertMp3(URL(task!!.audioUrl!!).readBytes(), 1200)
    }

    @Test
    fun thePreviewEncoderMakesAnMp3OfThePiecesAndLeavesTheUploadEncoderWorking() {
        // 0.8 s and 0.7 s of tone, so 1500 ms is expected from both encoders.
        val pieces = recordPieces(0.8, 0.7)
        // The preview encoder is built directly with the app info provider rather than taken from
        // Koin.
        val preview = File(FastMp3Encoder(appInfo).encoding(pieces))
        // Preview files go in the cache's mp3 directory under a "preview_" name.
        assertEquals(File(app.cacheDir, "mp3"), preview.parentFile)
        assertTrue(preview.name, preview.name.startsWith("preview_"))
        assertMp3(preview.readBytes(), 1500)
        // The preview closes the one native encoder; the upload encoder sets it up again.
        assertMp3(File(mp3Encoder.encoding(pieces)).readBytes(), 1500)
    }
}
