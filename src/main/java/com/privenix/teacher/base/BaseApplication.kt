/*
 * Application entry point that merges subclass modules with those from AutoRegisterManager and
 * starts Koin with a silent logger. It then plants a Timber debug tree and initialises ARouter.
 */
package com.privenix.teacher.base

import androidx.multidex.MultiDexApplication
import com.alibaba.android.arouter.launcher.ARouter
import org.koin.android.ext.android.startKoin
import org.koin.core.KoinContext
import org.koin.dsl.context.ModuleDefinition
import org.koin.log.EmptyLogger
import timber.log.Timber

open class BaseApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        val autoManager = AutoRegisterManager()
        autoManager.init()
        // Modules from baseModules come first in the list, followed by the auto-registered ones.
        startKoin(
            this, baseModules().toList() + autoManager.injectModules,
            logger = EmptyLogger()
        )
        Timber.plant(Timber.DebugTree())
        ARouter.init(this)
    }

    /**
     * Subclasses override this to add their own modules, and the default adds none.
     */
    open fun baseModules(): Array<(KoinContext) -> ModuleDefinition> = emptyArray()

}
