package com.privenix.teacher.kit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaRecorder
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.widget.SwitchCompat
import com.cyvetor.AppRun
import com.privenix.teacher.data.IUserRepository
import com.privenix.teacher.user.Page
import com.privenix.teacher.user.R as UserR
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowTextureView
import java.io.ByteArrayOutputStream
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
    private val sources = mutableSetOf<Int>()
    private val played = ByteArrayOutputStream()
    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ -> synchronized(played) { played.write(bytes) } }

    @Before
    fun device() {
        ShadowAudioRecord.setSourceProvider { record ->
            synchronized(sources) { sources += record.audioSource }
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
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
            Thread.sleep(250)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        }
        // 10·log10(0x1234²) = 73 dB; the noise-reduction setting (on by default) picks the source.
        assertEquals("73", page.text(R.id.tvDecibel))
        assertTrue(page.text(R.id.btnCheck), page.text(R.id.btnCheck).matches(Regex("0:0[1-9]")))
        assertEquals(setOf(MediaRecorder.AudioSource.VOICE_COMMUNICATION), sources)

        page.tap(R.id.btnCheck)
        assertEquals("开始检测", page.text(R.id.btnCheck))
        assertEquals("0", page.text(R.id.tvDecibel))
        page.until("the recording replays") { page.view<View>(R.id.vReplay).visibility == View.VISIBLE }
        val file = requireNotNull(page.view<View>(R.id.vReplay).context.filesDir.listFiles { f -> f.name.endsWith("_piece.wav") }).single()
        page.until("the whole recording is played") { synchronized(played) { played.size() } >= file.length() }
        val bytes = synchronized(played) { played.toByteArray() }
        // 16-bit samples, low byte first, as the player reads them.
        assertEquals(listOf<Byte>(0x34, 0x12, 0x34, 0x12), bytes.take(4))
        assertEquals(file.readBytes().toList(), bytes.toList())
        assertEquals((file.length() / 88200).toInt(), page.view<SeekBar>(R.id.seekBar).max)
    }

    @Test
    fun theOriginAppsSettingsOfferNoiseReductionWhichPicksTheRecordersSource() {
        val page = Page(AppRun.start())
        page.open("/user/settings")
        assertEquals(View.GONE, page.view<View>(UserR.id.blockAIDetect).visibility)
        assertEquals(View.VISIBLE, page.view<View>(UserR.id.blockNoiseReduction).visibility)
        assertTrue(page.view<SwitchCompat>(UserR.id.switchNoiseReduction).isChecked)
        page.tap(UserR.id.switchNoiseReduction)
        assertEquals(false, users.isNoiseReductionEnabled)
        page.tap(UserR.id.btnBack)
        assertEquals("/user/login", page.route)
        page.open("/kit/check")
        page.tap(R.id.btnCheck)
        page.until("the recorder reads") { synchronized(sources) { sources.isNotEmpty() } }
        page.tap(R.id.btnCheck)
        assertEquals(setOf(MediaRecorder.AudioSource.MIC), sources)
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
