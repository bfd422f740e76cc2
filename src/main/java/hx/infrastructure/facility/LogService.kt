/*
 * Declares a logging contract for named events with string parameters, a value to sum, errors, and
 * pause/resume hooks that take a Context.
 */
package hx.infrastructure.facility

import android.content.Context

interface LogService {
    fun event(name: String)
    fun event(name: String, params: Map<String, String>)
    fun eventValue(name: String, params: Map<String, String>, valueToSum: Int)
    fun error(throwable: Throwable)
    fun onPause(context: Context)
    fun onResume(context: Context)
}
