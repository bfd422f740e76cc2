package com.cyvetor

import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import com.alibaba.android.arouter.utils.Consts
import androidx.work.impl.WorkManagerImpl
import com.privenix.teacher.app.AppApplication
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.io.File

/**
 * The device's part of the app's start under Robolectric (registered in robolectric.properties).
 * Before AppApplication.onCreate runs as it is: ARouter finds its route tables by scanning the
 * APK's dex, which Robolectric has none of, so they are listed from the class path into ARouter's
 * own cache; and a run may point the app's base-URL setting (the one the debug page saves) at the
 * stand-in server through the system property `standin.baseUrl`. Then the manifest's content
 * providers start, as the device starts them.
 */
@Implements(AppApplication::class)
class AppHost : ShadowApplication() {
    /**
     * This is the application instance that this shadow stands in for.
     */
    @RealObject
    private lateinit var app: AppApplication

    @Implementation
    fun onCreate() {
        // Only directories on disk can be listed, so class-path entries inside jars are skipped.
        val routes = app.javaClass.classLoader!!.getResources(Consts.ROUTE_ROOT_PAKCAGE.replace('.', '/'))
            .toList().filter { it.protocol == "file" }
            .flatMap { url -> File(url.toURI()).list()!!.map { "${Consts.ROUTE_ROOT_PAKCAGE}.${it.removeSuffix(".class")}" } }
        // ARouter compares the version stored with its cache against the installed version to
        // decide whether that cache is current.
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        // commit writes synchronously, so the values are in place before the real onCreate reads
        // them.
        app.getSharedPreferences(Consts.AROUTER_SP_CACHE_KEY, Context.MODE_PRIVATE).edit()
            .putStringSet(Consts.AROUTER_SP_KEY_MAP, routes.toSet())
            .putString(Consts.LAST_VERSION_NAME, info.versionName)
            .putInt(Consts.LAST_VERSION_CODE, info.versionCode)
            .commit()
        // When the property is not set, the saved base URL is left as it is.
        System.getProperty("standin.baseUrl")?.let {
            app.getSharedPreferences("teacher_dashboard", Context.MODE_PRIVATE).edit().putString("debugBaseUrl", it).commit()
        }
        // As the device does, the manifest's content providers (WorkManager's initializer) start
        // first, in a new process: the WorkManager of an earlier test's app is gone.
        WorkManagerImpl.setDelegate(null)
        // attachInfo runs each provider's onCreate, as the device does before the application's
        // onCreate.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.forEach {
            (Class.forName(it.name).newInstance() as ContentProvider).attachInfo(app, it)
        }
        // This calls the real AppApplication.onCreate; a plain call would come back to this
        // shadow.
        reflector(Start::class.java, app).onCreate()
    }

    @ForType(AppApplication::class)
    private interface Start {
        @Direct
        fun onCreate()
    }
}
