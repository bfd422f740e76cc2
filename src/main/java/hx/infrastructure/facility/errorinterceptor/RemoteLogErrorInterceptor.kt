/*
 * Adapts LogService to ErrorInterceptor: each intercepted throwable is passed unchanged to the
 * injected logger's error method.
 */
package hx.infrastructure.facility.errorinterceptor

import hx.infrastructure.facility.ErrorInterceptor
import hx.infrastructure.facility.LogService

class RemoteLogErrorInterceptor(
    private val errorLogger: LogService
) : ErrorInterceptor {

    override fun interceptError(throwable: Throwable) {
        errorLogger.error(throwable)
    }

    companion object
}
