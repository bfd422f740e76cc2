/*
 * Runs a view model's suspend work in the coroutine scope it inherits and turns any thrown failure
 * into a message for an error callback. It also provides a LiveData subclass that view models
 * write through the extension and named helpers declared here. Network and HTTP failures use their
 * own message. ApiException uses its message. Anything else is logged through the injected
 * LogService and prefixed. exceptionToMessage gives the same text without logging.
 */
package com.privenix.teacher.base

import androidx.lifecycle.LiveData
import com.privenix.teacher.net.ApiException
import hx.infrastructure.coroutine.ScopedViewModel
import hx.infrastructure.facility.LogService
import kotlinx.coroutines.launch
import okhttp3.internal.http2.ConnectionShutdownException
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import retrofit2.HttpException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

abstract class BaseViewModel : ScopedViewModel(), KoinComponent {

    /**
     * The block runs with this empty object as receiver, so extensions declared on SafeScope
     * become callable inside it.
     */
    protected object SafeScope {
    }

    /**
     * Koin resolves this lazily on first access; it is used only for failures outside the listed
     * network and API types.
     */
    val logService: LogService by inject()

    protected fun launchAndCatchThrowable(
        block: suspend SafeScope.() -> Unit,
        handleError: (throwable: Throwable, message: String) -> Unit
    ) {
        launch {
            try {
                SafeScope.block()
            } catch (throwable: Throwable) {
                // Example: a SocketTimeoutException with a null message yields its canonical class
                // name; "Oops" is used only when that is null too. ApiException's message is taken
                // as non-null.
                val message = when (throwable) {
                    is HttpException, is SocketTimeoutException,
                    is ConnectException, is UnknownHostException,
                    is ConnectionShutdownException -> throwable.message
                        ?: throwable.javaClass.canonicalName
                        ?: "Oops"
                    is ApiException -> throwable.message!!
                    else -> {
                        logService.error(throwable)
                        "异常：${throwable.message}"
                    }
                }
                // Runs in the same coroutine, after any logging of an unexpected failure.
                handleError(throwable, message)
            }
        }
    }

    protected fun launchAndCatchThrowable(block: suspend SafeScope.() -> Unit) {
        // Failures are still caught, and unexpected ones still logged, but otherwise dropped.
        launchAndCatchThrowable(block) { _, _ ->
            // 不处理
        }
    }

    /**
     * LiveData's postValue and setValue are protected, so these internal wrappers let the view
     * model's extensions reach them.
     */
    inner class VmLiveData<T> : LiveData<T> {

        internal fun innerPostValue(value: T) {
            postValue(value)
        }

        internal fun innerSetValue(value: T) {
            setValue(value)
        }

        constructor() : super()
        /**
         * setValue needs the main thread, so a VmLiveData built with an initial value must be
         * constructed there.
         */
        constructor(value: T?) : this() {
            setValue(value)
        }

    }

    fun <T> VmLiveData<T>.postValue(value: T) {
        this.innerPostValue(value)
    }

    protected fun <T> VmLiveData<T>.setValue(value: T) {
        this.innerSetValue(value)
    }

    protected fun <T> vmLD() = VmLiveData<T>()

    /**
     * Without this name, the JVM signature would clash with the postValue extension, which also
     * compiles to postValue(VmLiveData, value).
     */
    @JvmName("postValueTo")
    fun <T> postValue(liveData: VmLiveData<T>, value: T) = liveData.postValue(value)

    @JvmName("setValueTo")
    protected fun <T> setValue(liveData: VmLiveData<T>, value: T) = liveData.setValue(value)

    /** Message of a network or HTTP failure, as launchAndCatchThrowable gives it. */
    protected fun handleWebException(throwable: Throwable): String =
        throwable.message ?: throwable.javaClass.canonicalName ?: "Oops"

    /** Message of an unexpected failure; the caller logs it. */
    protected fun handleException(throwable: Throwable): String = "异常：${throwable.message}"

    /** The message launchAndCatchThrowable would show for this failure, without logging it. */
    protected val Throwable.exceptionToMessage: String
        get() = when (this) {
            is HttpException, is SocketTimeoutException,
            is ConnectException, is UnknownHostException,
            is ConnectionShutdownException -> handleWebException(this)
            is ApiException -> message!!
            else -> handleException(this)
        }
}
