/*
 * Validates a phone number and an SMS code typed into two fields, then passes them to
 * LoginViewModel to request a code or to log in. Button taps drive the view model, and three
 * LiveData streams from it drive the screen back: action states show or dismiss a loading dialog,
 * raise toasts or navigate, and a countdown relabels the send button. Views are wired before the
 * observers are registered. Toasts go through runOnUiThread so they reach the main thread whatever
 * thread delivers the state.
 */
package com.privenix.teacher.user.page.login

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.alibaba.android.arouter.facade.annotation.Route
import com.privenix._teacher.WhichAppFacade
import com.privenix.teacher.base.BaseFragment
import com.privenix.teacher.user.R
import com.privenix.teacher.user.data.UserSettingsSpDataSource

import hx.infrastructure.android.graphics.roundColorDrawable
import hx.infrastructure.android.lifecycle.LiveObserveBlock
import hx.infrastructure.collection.ActionState
import hx.infrastructure.facility.LogService

import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.viewModelByClass

@Route(path = "/user/login")
class LoginFragment : BaseFragment() {

    /**
     * Resolved through Koin; it holds the login and code-request states and the countdown that
     * every handler here reads.
     */
    private val vm: LoginViewModel by viewModelByClass(LoginViewModel::class)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Each step calls requireView(), which works because the view inflated in onCreateView
        // already exists when onViewCreated runs.
        setupViews()
        setupObservers()
        logCPUModel()
        setupDebugSettings()
    }

    private fun setupViews() {
        // Both buttons get a white background with 5dp corners, and applyDimension turns 5dp into
        // pixels for the screen density, e.g. 10px at density 2.0.
        requireView().findViewById<Button>(R.id.btnSendMsg)
            .background = roundColorDrawable(
            Color.WHITE,
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                5f,
                resources.displayMetrics
            )
        )

        requireView().findViewById<Button>(R.id.btnLogin)
            .background = roundColorDrawable(
            Color.WHITE,
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                5f,
                resources.displayMetrics
            )
        )

        requireView().findViewById<Button>(R.id.btnLogin).setOnClickListener {
            // Taps are ignored while a login is in flight, so a second login request is not
            // started.
            if (vm.liveLoginAction.value is ActionState.Loading) return@setOnClickListener

            val cellphone = requireView().findViewById<EditText>(R.id.etCellphone).text.toString().trim()
            val password = requireView().findViewById<EditText>(R.id.etPassword).text.toString().trim()

            // Only the lengths are checked after trimming: the phone needs 11 characters and the
            // code 6. A 10-digit number or a 4-digit code shows a toast and stops here, and the
            // characters are never checked to be digits.
            if (cellphone.length != 11 || password.length != 6) {
                (activity ?: context)?.let {
                    runOnUiThread(it) { Toast.makeText(it, "请输入正确的手机号或验证码", Toast.LENGTH_SHORT).show() }
                }

                return@setOnClickListener
            }

            vm.login(cellphone, password)
        }

        requireView().findViewById<Button>(R.id.btnSendMsg).setOnClickListener {
            // A pending code request blocks further taps in the same way.
            if (vm.liveGetEnterCodeAction.value is ActionState.Loading) return@setOnClickListener

            val cellphone = requireView()
                .findViewById<EditText>(R.id.etCellphone)
                .text
                .toString()
                .trim()

            if (cellphone.length != 11) {
                (activity ?: context)?.let {
                    runOnUiThread(it) { Toast.makeText(it, "请输入正确的手机号", Toast.LENGTH_SHORT).show() }
                }

                return@setOnClickListener
            }

            vm.requestEnterCode(cellphone)
        }
    }

    private fun setupObservers() {
        LiveObserveBlock(this).apply {
            vm.liveLoginAction.observe {
                // The Failure and Success branches both dismiss the dialog that Loading opened, so
                // it does not stay on screen after the request ends.
                when (it) {
                    is ActionState.Loading -> router.showLoading("登录中...", false)
                    is ActionState.Failure -> {
                        router.dismissLoading()
                        (activity ?: context)?.let { c ->
                            runOnUiThread(c) { Toast.makeText(c, it.throwable.message ?: "Oops", Toast.LENGTH_SHORT).show() }
                        }
                    }
                    is ActionState.Success -> {
                        router.dismissLoading()
                        router.close()
                        router.route("/task/home")
                    }
                }
            }

            vm.liveGetEnterCodeAction.observe {
                when (it) {
                    is ActionState.Loading -> router.showLoading("请求验证码中", false)
                    is ActionState.Failure -> {
                        router.dismissLoading()
                        (activity ?: context)?.let { c ->
                            runOnUiThread(c) { Toast.makeText(c, it.throwable.message ?: "Oops", Toast.LENGTH_SHORT).show() }
                        }
                    }
                    is ActionState.Success -> {
                        router.dismissLoading()
                        (activity ?: context)?.let {
                            runOnUiThread(it) { Toast.makeText(it, "短信码发送成功", Toast.LENGTH_SHORT).show() }
                        }
                    }
                }
            }

            vm.liveCountdown.observe {
                // -1 marks the end of the countdown and re-enables the button with its retry
                // label. Any other value, e.g. 42, is shown in the label while the button stays
                // disabled.
                if (it == -1) {
                    requireView().findViewById<Button>(R.id.btnSendMsg).text = "重新获取验证码"
                    requireView().findViewById<Button>(R.id.btnSendMsg).isEnabled = true
                } else {
                    requireView().findViewById<Button>(R.id.btnSendMsg).text = "($it)秒后可重新发送"
                    requireView().findViewById<Button>(R.id.btnSendMsg).isEnabled = false
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back finishes the whole host activity and does not return to an earlier screen.
        requireActivity().finish()
    }

    private fun setupDebugSettings() {
        requireView().findViewById<Button>(R.id.btnDebug).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.btnDebug).setOnClickListener { router.route("/user/debug") }
    }

    private fun logCPUModel() {
        val settings by inject<UserSettingsSpDataSource>()
        // The stored flag is set straight after the event, so the hardware name is logged at most
        // once while these settings persist.
        if (WhichAppFacade.isReviewerApp() && !settings.hasLogDeviceInfo) {
            val logService by inject<LogService>()
            logService.event("td_event_device_cpu_model", mapOf("CPU_MODEL" to Build.HARDWARE))
            settings.hasLogDeviceInfo = true
        }
    }

    // Runs the block directly on the main thread, otherwise posts it to the main looper
    private fun runOnUiThread(context: Context, block: () -> Unit) {
        if (Thread.currentThread() == context.mainLooper.thread) {
            block()
        } else {
            Handler(context.mainLooper).post { block() }
        }
    }

}
