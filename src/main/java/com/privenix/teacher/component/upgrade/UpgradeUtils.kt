package com.privenix.teacher.component.upgrade

import android.app.AlertDialog
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.privenix.teacher.component.upgrade.data.UpgradeRepository
import com.privenix.teacher.domain.R
import com.privenix.teacher.domain.UpgradeInfoV2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.koin.android.ext.android.inject
import timber.log.Timber
import java.io.File
import java.io.IOException
import kotlin.coroutines.CoroutineContext

/**
 * The Android side of the upgrade check: the notification channel, the downloaded APK and the
 * offer shown in the activity when [UpgradeCheckerV2] broadcasts a newer version.
 */
object UpgradeUtils {
    /**
     * Sent by [UpgradeCheckerV2] after it stored a newer version in [UpgradeRepository].
     */
    private const val ACTION_APP_UPGRADE = "com.privenix.teacher.component.hotupdate/app"
    private const val CHANNEL_ID = "com.privenix.teacher.component.upgrade/channel"
    private const val NOTIFICATION_ID = 0x7570
    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"

    fun createNotificationChannel(app: Application) {
        // Channels exist from Android O on; earlier versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                app.getString(R.string.upgrade_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
            app.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    /**
     * Deletes, off the main thread, the APK of an earlier download (finished, installed or cut
     * off) and the patch files the stored upgrade info points to.
     */
    fun cleanUpOldTempFile(app: Application, repo: UpgradeRepository) {
        GlobalScope.launch(Dispatchers.IO) {
            apkFile(app).delete()
            repo.getUpgradeInfoV2().patch?.let { patch ->
                listOfNotNull(patch.patchPath, patch.newApkPath).forEach { File(it).delete() }
            }
        }
    }

    /**
     * While [activity] exists (ON_CREATE to ON_DESTROY), each upgrade broadcast shows an
     * AlertDialog offering the stored newer version; confirming downloads its APK and opens the
     * installer through the FileProvider of [authority].
     */
    fun bindLifecycle(activity: FragmentActivity, authority: String) {
        activity.lifecycle.addObserver(UpgradeOffer(activity, authority))
    }

    /**
     * One download file, in the app's external files dir so the installer can read it on versions
     * before N as well; it is overwritten by the next download and deleted at the next start.
     */
    private fun apkFile(context: Context) = File(context.getExternalFilesDir(null) ?: context.filesDir, "upgrade.apk")

    private class UpgradeOffer(
        private val activity: FragmentActivity,
        private val authority: String
    ) : DefaultLifecycleObserver, CoroutineScope {
        private val job = Job()
        override val coroutineContext: CoroutineContext = job + Dispatchers.Main

        private val repository: UpgradeRepository by activity.inject()

        private var dialog: AlertDialog? = null

        private val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                offer()
            }
        }

        override fun onCreate(owner: LifecycleOwner) {
            activity.registerReceiver(receiver, IntentFilter(ACTION_APP_UPGRADE))
        }

        override fun onDestroy(owner: LifecycleOwner) {
            activity.unregisterReceiver(receiver)
            dialog?.dismiss()
            job.cancel()
            owner.lifecycle.removeObserver(this)
        }

        /**
         * Reads the stored info and shows it, unless an offer is already on screen (the one-time
         * and the periodic check may both broadcast).
         */
        private fun offer() = launch {
            val info = repository.getUpgradeInfoV2()
            if (dialog?.isShowing != true) {
                dialog = AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.upgrade_title, info.newestVersion))
                    .setMessage(info.promotion)
                    .setPositiveButton(R.string.upgrade_confirm) { _, _ -> download(activity.applicationContext, info) }
                    .setNegativeButton(R.string.upgrade_cancel, null)
                    .show()
            }
        }

        /**
         * Runs in the application's scope, so leaving the activity does not stop the download; a
         * notification shows while it runs.
         */
        private fun download(context: Context, info: UpgradeInfoV2) = GlobalScope.launch(Dispatchers.Main) {
            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.notify(
                NOTIFICATION_ID,
                NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(context.getString(R.string.upgrade_downloading, info.newestVersion))
                    .setProgress(0, 0, true)
                    .setOngoing(true)
                    .build()
            )
            try {
                val file = withContext(Dispatchers.IO) { downloadApk(context, info.downloadUrl) }
                install(context, file)
            } catch (e: Exception) {
                Timber.w(e, "upgrade download failed")
                Toast.makeText(context, R.string.upgrade_download_failed, Toast.LENGTH_SHORT).show()
            } finally {
                notificationManager.cancel(NOTIFICATION_ID)
            }
        }

        private fun downloadApk(context: Context, url: String): File {
            val file = apkFile(context)
            OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IOException("HTTP ${response.code()} for $url")
                }
                file.outputStream().use { out -> response.body()!!.byteStream().copyTo(out) }
            }
            return file
        }

        /**
         * From N on the installer gets a content Uri with a read grant; before N it reads the
         * file Uri directly.
         */
        private fun install(context: Context, file: File) {
            val intent = Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setDataAndType(FileProvider.getUriForFile(context, authority, file), APK_MIME_TYPE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                intent.setDataAndType(Uri.fromFile(file), APK_MIME_TYPE)
            }
            context.startActivity(intent)
        }
    }
}

/**
 * Whether [version] is newer than [than], comparing the dotted parts as numbers, so "1.10.0" is
 * newer than "1.9.0"; a missing or non-numeric part counts as 0.
 */
internal fun isNewerVersion(version: String, than: String): Boolean {
    val a = version.split(".")
    val b = than.split(".")
    for (i in 0 until maxOf(a.size, b.size)) {
        val x = a.getOrNull(i)?.toIntOrNull() ?: 0
        val y = b.getOrNull(i)?.toIntOrNull() ?: 0
        if (x != y) return x > y
    }
    return false
}
