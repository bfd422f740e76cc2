/*
 * Runs an upgrade check as WorkManager background work: doWork blocks the worker thread on
 * UpgradeCheckerV2's suspending update call, and onStopped cancels the job that backs this scope's
 * coroutineContext.
 */
package com.privenix.teacher.component.upgrade

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.standalone.StandAloneContext
import kotlin.coroutines.CoroutineContext

class CheckUpgradeWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters),
    CoroutineScope {
    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = job
    /**
     * Resolved from the started Koin container on first use, with an empty qualifier and no
     * parameters.
     */
    private val upgradeChecker: UpgradeCheckerV2 by lazy {
        StandAloneContext.getKoin().koinContext.instanceRegistry.resolve<UpgradeCheckerV2>(
            InstanceRequest("", UpgradeCheckerV2::class, null, emptyParameterDefinition())
        )
    }
    /**
     * A failed DataResult is handled inside update, so such a check still reports success.
     */
    override fun doWork(): Result = runBlocking {
        upgradeChecker.update(applicationContext)
        Result.success()
    }

    override fun onStopped() {
        super.onStopped()
        job.cancel()
    }
}
