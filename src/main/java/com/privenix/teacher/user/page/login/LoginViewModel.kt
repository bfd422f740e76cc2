/*
 * Runs a phone-number login screen through two coroutine actions. Each action posts Loading to its
 * own LiveData, runs an injected use case, then posts Success or a Failure that carries a message
 * for the user. Failures are sorted by exception type: HTTP and connection errors go to
 * handleWebException, ApiException supplies its own message, and anything else is logged and then
 * passed to handleException. The code request also forwards countdown values from its use case
 * into liveCountdown.
 */
package com.privenix.teacher.user.page.login

import com.privenix.teacher.base.BaseViewModel
import com.privenix.teacher.net.ApiException
import com.privenix.teacher.user.page.login.usecase.LogInUseCase
import com.privenix.teacher.user.page.login.usecase.RequestCodeUseCase

import hx.infrastructure.collection.ActionResult
import hx.infrastructure.collection.ActionState

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import okhttp3.internal.http2.ConnectionShutdownException

import org.koin.standalone.inject

import retrofit2.HttpException

class LoginViewModel : BaseViewModel() {
    private val logInUseCase: LogInUseCase by inject()
    internal val requestCodeUseCase: RequestCodeUseCase by inject()
    /**
     * Receives every value the code-request use case reports through its updateCountdown callback.
     */
    val liveCountdown = vmLD<Int>()
    val liveLoginAction = vmLD<ActionState>()
    val liveGetEnterCodeAction = vmLD<ActionState>()

    /**
     * Loading is posted before the use case runs, so observers see progress even when the call
     * fails at once.
     */
    fun login(cellphone: String, code: String) = launch {
        liveLoginAction.postValue(ActionState.Loading)
        when (val r = logInUseCase.execute(LogInUseCase.P(cellphone, code))) {
            is ActionResult.Success -> liveLoginAction.postValue(ActionState.Success)
            is ActionResult.Failure -> {
                // The message is wrapped in a new Throwable, so observers get only the text and
                // not the original exception type.
                val msg =
                        when (r.throwable) {
                            is HttpException,
                            is SocketTimeoutException,
                            is ConnectException,
                            is UnknownHostException,
                            is ConnectionShutdownException ->
                                handleWebException(r.throwable)
                            is ApiException -> r.throwable.message!!
                            else -> {
                                // Only unexpected exceptions are logged; network and API failures
                                // reach the user without a log entry.
                                logService.error(r.throwable)
                                handleException(r.throwable)
                            }
                        }
                liveLoginAction.postValue(ActionState.Failure(Throwable(msg)))
            }
        }
    }

    fun requestEnterCode(cellphone: String) = launch {
        liveGetEnterCodeAction.postValue(ActionState.Loading)
        // The launched coroutine's scope is passed in, so work the use case starts there is
        // cancelled together with the returned Job.
        when (val r =
                requestCodeUseCase.execute(
                        RequestCodeUseCase.P(cellphone, this, updateCountdown = { liveCountdown.postValue(
                            it
                        ) })
                )) {
            is ActionResult.Success -> liveGetEnterCodeAction.postValue(ActionState.Success)
            is ActionResult.Failure -> {
                // This classification is the same as in login; a change to one branch must be made
                // in both.
                val msg =
                        when (r.throwable) {
                            is HttpException,
                            is SocketTimeoutException,
                            is ConnectException,
                            is UnknownHostException,
                            is ConnectionShutdownException ->
                                handleWebException(r.throwable)
                            is ApiException -> r.throwable.message!!
                            else -> {
                                logService.error(r.throwable)
                                handleException(r.throwable)
                            }
                        }
                liveGetEnterCodeAction.postValue(ActionState.Failure(Throwable(msg)))
            }
        }
    }
}
