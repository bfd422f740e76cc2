/*
 * Starts Umeng and, for the main app only, the upgrade checker when the process starts, and
 * declares the Koin definitions the app shares. A single Retrofit built from a base URL in
 * settings backs both remote service interfaces, which in turn feed the upgrade repository and
 * checker definitions.
 */
package com.privenix.teacher.app

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.privenix.teacher.base.BaseApplication
import com.privenix.teacher.component.upgrade.UpgradeCheckerInstaller
import com.privenix.teacher.component.upgrade.UpgradeCheckerV2
import com.privenix.teacher.component.upgrade.data.UpgradeRepository
import com.privenix.teacher.component.upgrade.data.UpgradeService
import com.privenix.teacher.data.ISettingsSpDataSource
import com.privenix.teacher.net.CommonRemoteService
import com.privenix.teacher.net.RetrofitFactory
import com.privenix.teacher.router.RouterLite
import com.privenix.teacher.router.RouterLiteImpl
import hx.infrastructure.android.app.AppInfoProvider
import hx.infrastructure.android.app.ToastMaker
import hx.infrastructure.facility.ErrorInterceptor
import hx.infrastructure.facility.LogService
import hx.infrastructure.facility.errorinterceptor.RemoteLogErrorInterceptor
import hx.infrastructure.umeng.UmengInstaller
import hx.infrastructure.umeng.UmengLogService
import org.koin.android.ext.android.inject
import org.koin.core.KoinContext
import org.koin.dsl.context.ModuleDefinition
import org.koin.dsl.module.module
import retrofit2.Retrofit

class AppApplication : BaseApplication() {
    override fun onCreate() {
        super.onCreate()

        // Koin's inject delegate is lazy, so the instance is only resolved when install() first
        // reads it.
        val umengInstaller by inject<UmengInstaller>()
        umengInstaller.install()

        val whichApp by inject<WhichApp>()
        // The speaker variant skips upgrade checking entirely.
        if (!whichApp.isSpeakerApp()) {
            // 当前App为主App，安装升级检测
            val upgradeCheckerInstaller by inject<UpgradeCheckerInstaller>()
            upgradeCheckerInstaller.install()
        }
    }

    override fun baseModules(): Array<(KoinContext) -> ModuleDefinition> = arrayOf(module {
        single {
            getSharedPreferences("teacher_dashboard", Context.MODE_PRIVATE)
        }

        // Callers must pass a FragmentActivity as the parameter, and override = true lets this
        // replace any other RouterLite definition.
        factory<RouterLite>(override = true) { (activity: FragmentActivity) -> RouterLiteImpl(activity) }

        single {
            ToastMaker(get())
        }

        // 服务器相关依赖注入

        /**
         * 根据自定义的 baseUrl 创建 retrofit 实例，其他网络请求对象依赖于此 retrofit 实例
         */
        single {
            // The base URL is read once, when the singleton is first created, so later changes to
            // customBaseUrl leave this Retrofit unchanged for the life of the process.
            val spDataSource = get<ISettingsSpDataSource>()
            RetrofitFactory().create(spDataSource.customBaseUrl)
        }

        single {
            AppInfoProvider(get())
        }

        single {
            UmengInstaller(get(), Config.UMENG_APP_KEY, "android")
        }

        single<LogService> {
            UmengLogService(get(), get())
        }

        single {
            // The cast makes Koin register this under ErrorInterceptor instead of the concrete
            // class.
            RemoteLogErrorInterceptor(get()) as ErrorInterceptor
        }

        single {
            // Built from the shared Retrofit, so upgrade calls use the same base URL.
            get<Retrofit>().create(UpgradeService::class.java)
        }

        single {
            get<Retrofit>().create(CommonRemoteService::class.java)
        }

        single {
            UpgradeRepository(
                get(),
                get(),
                Gson(),
                get()
            )
        }

        single {
            UpgradeCheckerInstaller(get(), get())
        }

        // A factory, so every request gets a new checker, unlike the singletons above.
        factory {
            UpgradeCheckerV2(get(), get(), get(), get())
        }
    })

}
