/*
 * Reads the app's version name and the paths of its cache and files directories from the
 * Application context.
 */
package hx.infrastructure.android.app

import android.app.Application

class AppInfoProvider(private val app: Application) {
    fun appVersion(): String {
        return app.packageManager.getPackageInfo(app.packageName, 0).versionName
    }

    fun cacheStoragePath() = app.cacheDir.toString()

    fun storagePath() = app.filesDir.toString()
}
