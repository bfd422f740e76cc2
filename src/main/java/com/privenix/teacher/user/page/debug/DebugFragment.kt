/*
 * Debug screen for choosing the server base URL and restarting the app with it. It shows the saved
 * customBaseUrl, or the production URL when none is saved. Preset buttons only fill the text
 * field. Confirm checks the entry, saves it as debugBaseUrl and relaunches the app's main activity
 * in a new process.
 */
package com.privenix.teacher.user.page.debug

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.alibaba.android.arouter.facade.annotation.Route
import com.privenix._teacher.WhichAppFacade
import com.privenix.teacher.app.AppType
import com.privenix.teacher.base.BaseFragment
import com.privenix.teacher.user.R
import com.privenix.teacher.user.data.UserSettingsSpDataSource
import hx.infrastructure.util.isEmpty
import org.koin.android.ext.android.inject

/**
 * ARouter path other modules use to open this fragment.
 */
@Route(path = "/user/debug")
class DebugFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_debug, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Resolved from Koin through a lazy delegate, so it is looked up on first use inside the
        // listeners.
        val settingsSp: UserSettingsSpDataSource by inject()
        val baseUrl = settingsSp.customBaseUrl ?: "https://console.teacher-app.example/manager/"
        this.view!!.findViewById<TextView>(R.id.tvBaseUrl).text = baseUrl
        this.view!!.findViewById<EditText>(R.id.etBaseUrl).setText(baseUrl)
        this.view!!.findViewById<Button>(R.id.btnTest).setOnClickListener {
            this.view!!.findViewById<EditText>(R.id.etBaseUrl)
                .setText("https://consoletest.teacher-app.example/manager/")
        }
        this.view!!.findViewById<Button>(R.id.btnQA).setOnClickListener {
            this.view!!.findViewById<EditText>(R.id.etBaseUrl)
                .setText("https://qa.teacher-app.example/manager/")
        }
        this.view!!.findViewById<Button>(R.id.btnProd).setOnClickListener {
            this.view!!.findViewById<EditText>(R.id.etBaseUrl)
                .setText("https://console.teacher-app.example/manager/")
        }
        this.view!!.findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            val targetBaseUrl = this.view!!.findViewById<EditText>(R.id.etBaseUrl).text.toString()
            // An empty entry only shows a toast; settings stay untouched and nothing restarts.
            if (targetBaseUrl.isEmpty()) {
                (activity ?: context)?.showToast("空的怎么行！")
                return@setOnClickListener
            }
            if (!targetBaseUrl.matches("^((http://)|(https://)).*".toRegex())) {
                (activity ?: context)?.showToast("url请带上 http:// 或者 https:// 的scheme。")
                return@setOnClickListener
            }
            // Saved before the restart, so the new process can read it from preferences.
            settingsSp.debugBaseUrl = targetBaseUrl
            triggerRebirth(requireContext())
        }
    }

    /** Relaunches the app's main activity and kills the current process. */
    private fun triggerRebirth(context: Context) {
        // Picks the launcher activity class by app flavour. Each known AppType maps to a fully
        // qualified class name loaded by reflection.
        val className = when (WhichAppFacade.appType) {
            AppType.ORIGIN -> "com.cyvetor.MainActivity"
            AppType.REVIEWER -> "com.teacherdashboard.nextgen.MainActivity"
            AppType.REVIEWER_GO -> "com.privenix.teacher.reviewer.MainActivity"
            else -> ""
        }
        val intent = Intent(context, Class.forName(className))
        // NEW_TASK is needed because the given context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        if (context is Activity) {
            context.finish()
        }
        // Ends the whole process after the start request, so the relaunched activity comes up in a
        // fresh process.
        Runtime.getRuntime().exit(0)
    }
}

/** Shows a short toast, posting it to the main thread when called from another thread. */
private fun Context.showToast(msg: String) {
    val toast = { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
    // Runs inline on the main thread. Elsewhere it posts to the main looper, because a Toast needs
    // a Looper thread.
    if (Thread.currentThread() == mainLooper.thread) {
        toast()
    } else {
        Handler(mainLooper).post { toast() }
    }
}
