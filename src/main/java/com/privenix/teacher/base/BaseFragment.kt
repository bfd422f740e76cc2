/*
 * Fragment base whose default back handling closes through a RouterLite tied to the host activity.
 */
package com.privenix.teacher.base

import com.privenix.teacher.router.RouterLite
import hx.infrastructure.coroutine.ScopedFragment
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

abstract class BaseFragment(): ScopedFragment() {

    /**
     * Resolved lazily, and it throws if first read while the fragment has no host activity.
     */
    val router: RouterLite by inject { parametersOf(requireActivity()) }

    open fun onBackPressed() {
        router.close()
    }
}
