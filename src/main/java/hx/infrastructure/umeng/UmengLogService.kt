/*
 * Implements LogService by forwarding each event, value event, error report and resume or pause
 * call straight to MobclickAgent, using the application as context except in onResume and onPause,
 * which pass the caller's context.
 */
package hx.infrastructure.umeng

import android.app.Application
import android.content.Context
import com.umeng.analytics.MobclickAgent
import hx.infrastructure.facility.LogService
import timber.log.Timber

class UmengLogService(private val app: Application, umengInstaller: UmengInstaller) : LogService {

    companion object {}

    init {
        // An uninstalled installer only triggers a warning, so construction still succeeds and
        // later calls still reach MobclickAgent.
        if (!umengInstaller.isInstalled) Timber.w("UmengInstaller 未安装")
    }

    override fun event(message: String) {
        MobclickAgent.onEvent(this.app, message)
    }

    override fun event(key: String, map: Map<String, String>) {
        MobclickAgent.onEvent(this.app, key, map)
    }

    override fun eventValue(key: String, map: Map<String, String>, value: Int) {
        MobclickAgent.onEventValue(this.app, key, map, value)
    }

    override fun error(throwable: Throwable) {
        MobclickAgent.reportError(this.app, throwable)
    }

    override fun onResume(context: Context) {
        MobclickAgent.onResume(context)
    }

    override fun onPause(context: Context) {
        MobclickAgent.onPause(context)
    }

}
