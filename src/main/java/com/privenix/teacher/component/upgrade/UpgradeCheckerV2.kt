/*
 * Asks the repository for upgrade info and compares its newest version with the installed version,
 * which is read once at construction. When the newest version is newer, the info is saved and the
 * app is signalled to offer an upgrade. When the lookup fails, the error goes to the interceptor
 * and a toast is shown. An equal or older version does nothing.
 */
package com.privenix.teacher.component.upgrade

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.privenix.teacher.component.upgrade.data.UpgradeRepository
import hx.infrastructure.android.app.AppInfoProvider
import hx.infrastructure.android.app.ToastMaker
import hx.infrastructure.collection.DataResult
import hx.infrastructure.facility.ErrorInterceptor

class UpgradeCheckerV2(
    private val upgradeRepository: UpgradeRepository,
    private val errorInterceptor: ErrorInterceptor,
    appInfoProvider: AppInfoProvider,
    private val toastMaker: ToastMaker
) {
    companion object {}

    private val appVersion: String = appInfoProvider.appVersion()

    suspend fun update(context: Context) {
        val result = upgradeRepository.checkUpgradeInfo()
        when (result) {
            is DataResult.Success -> {
                val data = result.data
                val newestVersion = data.newestVersion
                // Compared part by part as numbers, so "1.10.0" is newer than "1.9.0".
                if (isNewerVersion(newestVersion, appVersion)) {
                    // Saved first, so the data is already in the repository when the broadcast is
                    // posted.
                    upgradeRepository.updateUpgradeInfo(data)
                    promptAppUpgrade(context)
                }
            }
            is DataResult.Failure -> {
                errorInterceptor.interceptError(result.throwable)
                toastMaker.toast("检查更新失败")
            }
        }
    }

    private fun promptAppUpgrade(context: Context) {
        Handler(Looper.getMainLooper()).post {
            context.sendBroadcast(Intent("com.privenix.teacher.component.hotupdate/app"))
        }
    }
}
