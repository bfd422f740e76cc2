/*
 * Exposes the Koin-injected WhichApp as a global object, forwarding appType to the bound
 * implementation on each read.
 */
package com.privenix._teacher

import com.privenix.teacher.app.AppType
import com.privenix.teacher.app.WhichApp

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

object WhichAppFacade : WhichApp, KoinComponent {
    private val whichApp: WhichApp by inject()
    override val appType: AppType
        get() = whichApp.appType
}
