package com.privenix.teacher.kit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.TextureView
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.widget.SwitchCompat
import com.cyvetor.AppRun
import com.privenix.teacher.data.IUserRepository
import com.privenix.teacher.kit.page.check.SimpleAudioTrack
import com.privenix.teacher.kit.page.check.SimpleRecorder
import hx.infrastructure.facility.LogService
import com.privenix.teacher.user.Page
import com.privenix.teacher.user.R as UserR
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowTextureView
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.time.Duration

/**
 * The audio check page (/kit/check): it records from the microphone, shows the level and the time,
 * and replays what it recorded; the settings page's noise-reduction switch picks its source. The device's part: a microphone giving a steady 0x1234 tone in real
 * time (a read takes its whole buffer's time, also the one under way when recording stops), a speaker that keeps
 * what is played, and a TextureView surface to draw the gauge on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AudioCheckTest.Surface::class])
class AudioCheckTest : KoinComponent {
    private val users: IUserRepository by inject()
    private val logService: LogService by inject()
    /**
     * Every source a recorder opened with; filled on the recorder's thread, hence the lock.
     */
    private val sources = mutableSetOf<Int>()
    /**
     * Every byte any AudioTrack was given, written from the player's thread.
     */
    private val played = ByteArrayOutputStream()
    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ -> synchronized(played) { played.write(bytes) } }

    @Before
    fun device() {
        ShadowAudioRecord.setSourceProvider { record ->
            synchronized(sources) { sources += record.audioSource }
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    // A read of size samples takes size / 44100 s of real time: 4410 samples take
                    // 100 ms.
                    val end = System.nanoTime() + size * 1_000_000_000L / 44100
                    while (System.nanoTime() < end) Thread.sleep(1)
                    buffer.fill(0x1234, offset, offset + size)
                    return size
                }
            }
        }
        ShadowAudioTrack.addAudioDataListener(speaker)
    }

    @After
    fun release() {
        // Robolectric's shadows hold the provider and listeners statically, so they are removed
        // before the next test.
        ShadowAudioRecord.clearSource()
        ShadowAudioTrack.removeAudioDataListener(speaker)
    }

    @Test
    fun itRecordsShowsTheLevelAndTimeAndReplays() {
        val page = Page(AppRun.start())
        page.open("/kit/check")
        assertEquals("内置麦克风", page.text(R.id.tvDeviceType))
        assertEquals("开始检测", page.text(R.id.btnCheck))
        page.tap(R.id.btnCheck)
        // 1.5 s of recording, the page's clock running with it.
        repeat(6) {
            // Real time for the recorder's reads and looper time for the page's clock advance
            // together: 6 × 250 ms makes 1.5 s.
            Thread.sleep(250)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        }
        // 10·log10(0x1234²) = 73 dB; the noise-reduction setting (on by default) picks the source.
        assertEquals("73", page.text(R.id.tvDecibel))
        // Elapsed time as m:ss; anything from 0:01 to 0:09 passes.
        assertTrue(page.text(R.id.btnCheck), page.text(R.id.btnCheck).matches(Regex("0:0[1-9]")))
        // With noise reduction on, only VOICE_COMMUNICATION is used.
        assertEquals(setOf(MediaRecorder.AudioSource.VOICE_COMMUNICATION), sources)

        page.tap(R.id.btnCheck)
        assertEquals("开始检测", page.text(R.id.btnCheck))
        assertEquals("0", page.text(R.id.tvDecibel))
        page.until("the recording replays") { page.view<View>(R.id.vReplay).visibility == View.VISIBLE }
        // Exactly one "_piece.wav" file must exist, the recording.
        val file = requireNotNull(page.view<View>(R.id.vReplay).context.filesDir.listFiles { f -> f.name.endsWith("_piece.wav") }).single()
        // Played bytes arrive on the speaker's thread; the wait ends once the whole file has gone
        // through.
        page.until("the whole recording is played") { synchronized(played) { played.size() } >= file.length() }
        val bytes = synchronized(played) { played.toByteArray() }
        // 16-bit samples, low byte first, as the player reads them.
        assertEquals(listOf<Byte>(0x34, 0x12, 0x34, 0x12), bytes.take(4))
        // Equal to the file byte for byte, so the file starts with samples, no header before them.
        assertEquals(file.readBytes().toList(), bytes.toList())
        // Whole seconds at 88200 bytes each: 132300 bytes give a max of 1.
        assertEquals((file.length() / 88200).toInt(), page.view<SeekBar>(R.id.seekBar).max)
    }

    @Test
    fun theOriginAppsSettingsOfferNoiseReductionWhichPicksTheRecordersSource() {
        val page = Page(AppRun.start())
        page.open("/user/settings")
        assertEquals(View.GONE, page.view<View>(UserR.id.blockAIDetect).visibility)
        assertEquals(View.VISIBLE, page.view<View>(UserR.id.blockNoiseReduction).visibility)
        assertTrue(page.view<SwitchCompat>(UserR.id.switchNoiseReduction).isChecked)
        // Turning the switch off stores the setting at once.
        page.tap(UserR.id.switchNoiseReduction)
        assertEquals(false, users.isNoiseReductionEnabled)
        page.tap(UserR.id.btnBack)
        // No user is logged in, so back leaves the login page on top.
        assertEquals("/user/login", page.route)
        page.open("/kit/check")
        page.tap(R.id.btnCheck)
        // Stops only once the recorder has opened its source, so the source is in the set.
        page.until("the recorder reads") { synchronized(sources) { sources.isNotEmpty() } }
        page.tap(R.id.btnCheck)
        assertEquals(setOf(MediaRecorder.AudioSource.MIC), sources)
    }

    @Test
    @Config(instrumentedPackages = ["com.privenix.teacher.app", "com.privenix.teacher.kit.page.check"])
    fun aRecordingPastAMinuteStopsItselfAsTheButtonDoes() {
        // The page and the recorder read Robolectric's clock here, so the minute passes at once.
        val page = Page(AppRun.start())
        page.open("/kit/check")
        page.tap(R.id.btnCheck)
        page.until("the recorder reads") { synchronized(sources) { sources.isNotEmpty() } }
        // 61 s of looper time, just past the one-minute limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        page.until("the page stops by itself") { page.text(R.id.btnCheck) == "开始检测" }
        page.until("the recording replays") { page.view<View>(R.id.vReplay).visibility == View.VISIBLE }
    }

    @Test
    fun theRecorderEndsCleanlyOnItsErrorPaths() {
        val messages = Collections.synchronizedList(mutableListOf<Int>())
        val recorder = SimpleRecorder(logService, false)
        // Collects the what of every message the recorder posts to the main thread.
        recorder.setMessageHandler(object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) { messages += msg.what }
        })
        // A path that cannot be opened: the start is refused and nothing records.
        assertFalse(recorder.startRecord("/no-such-dir/piece.wav"))
        assertFalse(recorder.isRecording)
        // A short recording stopped during a read: no over-a-minute message.
        assertTrue(recorder.startRecord(File(RuntimeEnvironment.getApplication().filesDir, "short.wav").path))
        // 200 ms of real time, ending inside a read, since each read takes its buffer's time.
        Thread.sleep(200)
        recorder.stopRecord()
        // Waits up to 4 s for the recorder's thread to finish.
        recorder.syncBarrier.await(4, TimeUnit.SECONDS)
        // Delivers the messages that thread posted.
        AppRun.idle()
        // Message 2 is the over-a-minute one.
        assertFalse(messages.toString(), 2 in messages)
        // A full disk, with reads smaller than the file's buffer as a device's are: the failed write
        // is reported, and the file is still closed and the barrier reached.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(5)
                    // At most 1000 samples per read, fewer than the buffer asks for.
                    buffer.fill(0x1234, offset, offset + minOf(size, 1000))
                    return minOf(size, 1000)
                }
            }
        }
        // /dev/full opens, so the start succeeds, but every write to it fails for want of space.
        assertTrue(recorder.startRecord("/dev/full"))
        recorder.syncBarrier.await(4, TimeUnit.SECONDS)
        AppRun.idle()
        // 16 is the failed-write message.
        assertTrue(messages.toString(), 16 in messages)
    }

    @Test
    fun thePlayerKeepsItsPlaceAcrossPauseAndSeekAndStartsOverAtTheEnd() {
        val app = RuntimeEnvironment.getApplication()
        val progress = Collections.synchronizedList(mutableListOf<Int>())
        val player = SimpleAudioTrack(app, object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) { if (msg.what == SimpleAudioTrack.MSG_PROGRESS) progress += msg.obj as Int }
        })
        // Three seconds at 88200 bytes each; bytes follow their index, so a lost, repeated or
        // reordered byte fails the comparison.
        val file = File(app.filesDir, "three-seconds.pcm").apply { writeBytes(ByteArray(3 * 88200) { it.toByte() }) }
        fun played() = synchronized(played) { played.size() }
        fun play(bytes: Int, shown: List<Int>) {
            AppRun.idle()
            progress.clear()
            player.play()
            // played() counts every byte since the test began, so bytes is a running total.
            AppRun.until("$bytes bytes played") { played() == bytes && progress.size == shown.size && !player.isPlaying }
            assertEquals(shown, progress.toList())
        }
        player.setup(file.path)
        // Paused on the first second: the next play goes on from the second second.
        val pauser = ShadowAudioTrack.OnAudioDataWrittenListener { _, _, _ -> if (played() <= 88200) player.pause() }
        ShadowAudioTrack.addAudioDataListener(pauser)
        player.play()
        AppRun.until("the first second") { played() == 88200 }
        // 300 ms of real time in which no byte may follow the pause.
        Thread.sleep(300)
        ShadowAudioTrack.removeAudioDataListener(pauser)
        // The remaining two seconds bring the total to three; progress reports 0 on reaching the
        // end.
        play(3 * 88200, listOf(1, 2, 3, 0))
        assertEquals(file.readBytes().toList(), synchronized(played) { played.toByteArray() }.toList())
        // At the end it starts over; a seek moves the progress with it.
        play(6 * 88200, listOf(0, 1, 2, 3, 0))
        // In seconds: only the third second is left, one more 88200 bytes.
        player.seekTo(2)
        play(7 * 88200, listOf(2, 3, 0))
        // A missing file leaves none open to play.
        player.setup(File(app.filesDir, "missing.pcm").path)
        player.play()
        assertFalse(player.isPlaying)
    }

    /**
     * The device's hardware surface of a TextureView, which Robolectric has none of: as on a device,
     * there is none to draw on until the view has been laid out and drawn.
     */
    @Implements(TextureView::class)
    class Surface : ShadowTextureView() {
        @RealObject
        private lateinit var view: TextureView

        @Implementation
        fun lockCanvas(): Canvas? =
            if (view.isLaidOut) Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)) else null

        @Implementation
        fun unlockCanvasAndPost(canvas: Canvas) {}
    }
}
