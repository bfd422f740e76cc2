/*
 * Base for activities that gets a RouterLite and a LogService from Koin and tints the status bar
 * blue on create. It reports resume and pause to the log service. Back presses go first to the
 * topmost BaseFragment and fall back to default activity handling only when none is present.
 */
package com.privenix.teacher.base

import android.os.Bundle
import androidx.core.content.res.ResourcesCompat
import com.privenix.teacher.domain.R
import com.privenix.teacher.router.RouterLite
import hx.infrastructure.coroutine.ScopedAppActivity
import hx.infrastructure.facility.LogService
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

abstract class BaseActivity() : ScopedAppActivity() {

    /**
     * Resolved lazily on first access, with this activity as the Koin parameter used to build the
     * router.
     */
    val router: RouterLite by inject { parametersOf(this) }

    protected val logService by inject<LogService>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = ResourcesCompat.getColor(resources, R.color.blue, null)
    }

    override fun onBackPressed() {
        // Flushes pending fragment transactions so the fragment list read below includes fragments
        // that were just added or removed.
        supportFragmentManager.executePendingTransactions()
        // 先处理fragment的返回 如果当前有fragment 处理了返回事件 那会交给fragment处理
        val currentFragment = supportFragmentManager.fragments.lastOrNull { it is BaseFragment }
        if (currentFragment != null) {
            (currentFragment as BaseFragment).onBackPressed()
        } else {
            // 如果fragment无法处理返回事件 就交给activity
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        logService.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        logService.onPause(this)
    }
}
