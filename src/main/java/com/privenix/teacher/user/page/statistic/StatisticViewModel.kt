/*
 * Loads the signed-in user and their statistics once, when the view model is created, and lets a
 * screen log out on request. Results are exposed through three live values: the user, a data state
 * for the statistic rows, and an action state for logout. The statistics fetch and the logout both
 * turn failures into a display message in the same way before posting a failure state.
 */
package com.privenix.teacher.user.page.statistic

import com.privenix.teacher.base.BaseViewModel
import com.privenix.teacher.domain.StatisticRow
import com.privenix.teacher.domain.UserInfo
import com.privenix.teacher.net.ApiException
import com.privenix.teacher.user.data.UserRepository
import com.privenix.teacher.user.page.statistic.usecase.LogOutUseCase

import hx.infrastructure.collection.ActionResult
import hx.infrastructure.collection.ActionState
import hx.infrastructure.collection.DataResult
import hx.infrastructure.collection.DataState

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlinx.coroutines.launch

import okhttp3.internal.http2.ConnectionShutdownException

import org.koin.standalone.inject

import retrofit2.HttpException

class StatisticViewModel : BaseViewModel() {

  private val userRepository by inject<UserRepository>()

  private val logOutUseCase by inject<LogOutUseCase>()

  val liveUser = VmLiveData<UserInfo>()

  val liveStatisticInfo = VmLiveData<DataState<List<StatisticRow>>>()

  val liveLogoutAction = VmLiveData<ActionState>()

  init {
    launch {
      // Assumes the repository already holds a user; if it holds none, the non-null assertion
      // throws here and nothing is posted.
      val user = userRepository.user!!

      // The user is posted before the fetch, so the screen can show who is signed in while the
      // statistics are still loading.
      postValue(liveUser, user)

      when (val result = userRepository.service.getStatistic(user.gid, user.key)) {
        is DataResult.Success -> {
          val state = DataState.Success(result.data)
          postValue(liveStatisticInfo, state)
        }

        is DataResult.Failure -> {
          // Network and HTTP errors use their message, then the class name, then "Oops". An
          // ApiException must carry a message. Any other error is logged and its message is shown
          // after a fixed label.
          val message = when (result.throwable) {
            is HttpException,
            is SocketTimeoutException,
            is ConnectException,
            is UnknownHostException,
            is ConnectionShutdownException -> {
              result.throwable.message ?: result.throwable.javaClass.canonicalName ?: "Oops"
            }

            is ApiException -> result.throwable.message ?: throw NullPointerException()

            else -> {
              logService.error(result.throwable)
              "异常：${result.throwable.message}"
            }
          }

          val state = DataState.Failure(message)

          postValue(liveStatisticInfo, state)
        }
      }
    }
  }

  fun logout() = launch {
    val liveData = liveLogoutAction

    // Loading is posted first, so observers see progress before the success or failure state
    // replaces it.
    postValue(liveData, ActionState.Loading)

    when (val result = logOutUseCase.execute()) {
      is ActionResult.Success -> {
        postValue(liveData, ActionState.Success)
      }

      is ActionResult.Failure -> {
        val message = when (result.throwable) {
          is HttpException,
          is SocketTimeoutException,
          is ConnectException,
          is UnknownHostException,
          is ConnectionShutdownException -> {
            result.throwable.message ?: result.throwable.javaClass.canonicalName ?: "Oops"
          }

          is ApiException -> result.throwable.message ?: throw NullPointerException()

          else -> {
            logService.error(result.throwable)
            "异常：${result.throwable.message}"
          }
        }

        // Only the message string is carried into the new Throwable; the original exception and
        // its stack trace are not.
        postValue(liveData, ActionState.Failure(Throwable(message)))
      }
    }
  }

}
