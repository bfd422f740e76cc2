/*
 * Drives the upgrade check under Robolectric. The app's start schedules the work, and the test
 * runs the one-time worker itself. It then reads what the worker left behind: the upgrade JSON
 * saved in the preferences, and the latest alert dialog. An unsaved JSON reads as an empty string,
 * which is what the cases that offer nothing assert.
 */
package com.privenix.teacher.component.upgrade

import android.content.Context
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.cyvetor.AppRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.UUID
import java.util.concurrent.CountDownLatch

/** The upgrade check that the app's start installs, against the stand-in's upgrade JSON (9.9.9). */
@RunWith(RobolectricTestRunner::class)
class UpgradeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stored get() = app.getSharedPreferences("teacher_dashboard", Context.MODE_PRIVATE).getString("jsonUpgradeInfoV2", "")!!

    @Test
    fun theStartEnqueuesAOneTimeAndAPeriodicCheck() {
        AppRun.start()
        var works = emptyList<WorkInfo>()
        val periodic = "com.privenix.teacher.component.upgrade/request"
        // Enqueueing need not be finished when start returns, so the lookup repeats while the
        // looper idles until a work with the periodic tag appears. works keeps the last list read,
        // for the asserts below.
        AppRun.until("the periodic check") { works = WorkManager.getInstance().getWorkInfosByTag(CheckUpgradeWorker::class.java.name).get(); works.any { periodic in it.tags } }
        // Exactly one periodic work, plus at least one other work with the worker's tag: the
        // one-time check.
        assertEquals(1, works.count { periodic in it.tags })
        assertTrue(works.any { periodic !in it.tags })
    }

    @Test
    fun aNewerVersionIsStoredAndOffered() {
        AppRun.start()
        runTheWorker()
        AppRun.until("the upgrade dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertTrue(stored, stored.contains("9.9.9"))
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.contains("9.9.9"))
    }

    @Test
    fun anEqualVersionStoresNothing() = nothingIsStoredOrOfferedWhenInstalled("9.9.9")

    /** 9.10.0 is newer than the stand-in's 9.9.9, though it sorts below it as text. */
    @Test
    fun anOlderVersionWithATwoDigitPartStoresNothing() = nothingIsStoredOrOfferedWhenInstalled("9.10.0")

    private fun nothingIsStoredOrOfferedWhenInstalled(versionName: String) {
        // The installed version name is set before start, so the check compares the fetched 9.9.9
        // against this value.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = versionName
        AppRun.start()
        runTheWorker()
        // No dialog is awaited here. Idling lets anything the worker posted run before asserting
        // that nothing was stored or shown.
        AppRun.idle()
        assertEquals("", stored)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    /** Runs the one-time worker as WorkManager would, on its background executor. */
    private fun runTheWorker() {
        val wm = WorkManagerImpl.getInstance(app)
        val executor = wm.configuration.executor
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, executor,
            wm.workTaskExecutor, wm.configuration.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor), WorkForegroundUpdater(wm.processor, wm.workTaskExecutor)
        )
        val done = CountDownLatch(1)
        // The latch holds the test until doWork has returned, so its writes are in place before
        // the looper is idled.
        executor.execute { CheckUpgradeWorker(app, params).doWork(); done.countDown() }
        done.await()
    }
}
