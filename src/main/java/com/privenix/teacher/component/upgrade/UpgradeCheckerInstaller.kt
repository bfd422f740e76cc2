/*
 * On install, this creates the notification channel, removes stale temporary files through the
 * repository and schedules upgrade checks. Scheduling queues one check to run almost at once. On
 * an IO coroutine, it also adds a periodic check every eight hours, but only when no work with the
 * request tag is found.
 */
package com.privenix.teacher.component.upgrade

import android.app.Application
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest
import com.privenix.teacher.component.upgrade.data.UpgradeRepository
import hx.infrastructure.facility.Installer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class UpgradeCheckerInstaller(private val app: Application, private val repository: UpgradeRepository) : Installer() {
    companion object {}

    override fun doInstall() {
        UpgradeUtils.createNotificationChannel(app)
        UpgradeUtils.cleanUpOldTempFile(app, repository)
        scheduleIntervalJob()
    }

    private fun scheduleIntervalJob() {
        WorkManager.getInstance().enqueue(
            listOf<WorkRequest>(
                OneTimeWorkRequest.Builder(CheckUpgradeWorker::class.java).setInitialDelay(5, TimeUnit.MILLISECONDS)
                    .build()
            )
        )
        // Calling get() blocks until WorkManager answers, so the lookup runs on Dispatchers.IO
        // instead of the installing thread.
        GlobalScope.launch(Dispatchers.IO) {
            val workInfos = WorkManager.getInstance().getWorkInfosByTag("com.privenix.teacher.component.upgrade/request").get()
            // Checking the tag first keeps repeated installs from adding more periodic requests;
            // the first install finds none and adds one.
            if (workInfos.isEmpty()) {
                WorkManager.getInstance().enqueue(
                    listOf<WorkRequest>(
                        PeriodicWorkRequest.Builder(
                            CheckUpgradeWorker::class.java,
                            8,
                            TimeUnit.HOURS
                        ).addTag("com.privenix.teacher.component.upgrade/request").build()
                    )
                )
            }
        }
    }
}
