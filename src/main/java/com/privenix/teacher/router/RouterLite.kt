/*
 * Declares main-thread navigation between pages identified by a path, closing or clearing them,
 * and showing, hiding and querying one loading dialog.
 */
package com.privenix.teacher.router

import android.os.Bundle
import androidx.annotation.MainThread

@MainThread
interface RouterLite {
    @MainThread
    fun close()

    @MainThread
    fun clearBackStack()

    @MainThread
    fun route(
        path: String,
        bundle: Bundle? = null
    )

    @MainThread
    fun showLoading(
        msg: String = "",
        cancelable: Boolean = true
    )

    @MainThread
    fun dismissLoading()

    @MainThread
    fun isLoading(): Boolean
}
