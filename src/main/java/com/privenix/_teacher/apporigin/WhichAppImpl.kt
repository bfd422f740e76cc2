/*
 * WhichApp implementation that always reports the ORIGIN app type.
 */
package com.privenix._teacher.apporigin

import com.privenix.teacher.app.AppType
import com.privenix.teacher.app.WhichApp

class WhichAppImpl : WhichApp {
    override val appType: AppType
        get() = AppType.ORIGIN
}
