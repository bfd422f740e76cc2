/*
 * Shows the settings screen and binds two switches to flags stored in the injected settings
 * source, with the visible blocks chosen by the app type. Turning the AI switch on or off stores
 * the flag and then adds or removes a fragment with no view, tagged "DetectFragment". That tag
 * lets start skip adding a second copy and lets stop find the one to remove. Start is refused,
 * with a toast and a warning log, when available memory is below 1024 MB.
 */
package com.privenix.teacher.user.page.settings

import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.privenix._teacher.WhichAppFacade
import com.privenix.teacher.app.AppType
import com.privenix.teacher.base.BaseFragment
import com.privenix.teacher.user.R
import com.privenix.teacher.user.data.UserSettingsSpDataSource
import org.koin.android.ext.android.inject
import timber.log.Timber

/**
 * Registered under this path, so it can be built by path through ARouter.
 */
@Route(path = "/user/settings")
class SettingsFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    /**
     * Resolved lazily by Koin on first access, which happens when the switches are set up in
     * onViewCreated.
     */
    private val settings by inject<UserSettingsSpDataSource>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reviewer types show only the AI detect block and ORIGIN shows only noise reduction; any
        // other type leaves both as the layout declares them.
        when (WhichAppFacade.appType) {
            AppType.REVIEWER, AppType.REVIEWER_GO -> {
                requireView().findViewById<LinearLayout>(R.id.blockAIDetect).visibility = View.VISIBLE
            }
            AppType.ORIGIN -> {
                requireView().findViewById<LinearLayout>(R.id.blockNoiseReduction).visibility = View.VISIBLE
            }
            else -> {
            }
        }

        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener {
            router.close()
        }

        // The saved value is applied before the listener is attached, so restoring it does not
        // start or stop detection.
        requireView().findViewById<SwitchCompat>(R.id.switchAI).isChecked = settings.enableAIDetect
        requireView().findViewById<SwitchCompat>(R.id.switchAI).setOnCheckedChangeListener { _, isChecked ->
            settings.enableAIDetect = isChecked
            // The flag is written before starting, so it stays on even when startAIDetect declines
            // because memory is low.
            if (isChecked) {
                startAIDetect()
            } else {
                stopAIDetect()
            }
        }

        // This switch only persists its flag; nothing else on this screen reacts to it.
        requireView().findViewById<SwitchCompat>(R.id.switchNoiseReduction).isChecked = settings.enableNoiseReduction
        requireView().findViewById<SwitchCompat>(R.id.switchNoiseReduction).setOnCheckedChangeListener { _, isChecked ->
            settings.enableNoiseReduction = isChecked
        }
    }

    private fun startAIDetect() {
        val memory = ActivityManager.MemoryInfo()
        val am = requireActivity().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.getMemoryInfo(memory)
        // Shifting right by 20 converts bytes to MB, for example 1,610,612,736 bytes gives 1536
        // MB, which passes the 1024 check.
        val availableMemory: Long = memory.availMem shr 20
        if (availableMemory < 1024) {
            val message = "可用内存：${availableMemory}MB，小于 1Gb，不开启 AI 检测。"
            // Falls back to context when the activity is gone; with neither present, only the log
            // line below runs.
            val c: Context? = activity ?: context
            if (c != null) {
                val showToast = { Toast.makeText(c, message, Toast.LENGTH_LONG).show() }
                // Show the toast directly on the main thread, otherwise post it there
                if (Thread.currentThread() == c.mainLooper.thread) {
                    showToast()
                } else {
                    Handler(c.mainLooper).post { showToast() }
                }
            }
            Timber.w(message)
        } else if (requireFragmentManager().findFragmentByTag("DetectFragment") == null) {
            Timber.i("可用内存：${availableMemory}MB，开启 AI 检测。")
            // Built by route path and cast to Fragment, which throws if the route yields something
            // else; it is added without a container, so it shows no view here.
            val detectFragment = ARouter.getInstance().build("/reviewer/detect").navigation() as Fragment
            requireFragmentManager().beginTransaction()
                .add(detectFragment, "DetectFragment")
                .commit()
        }
    }

    private fun stopAIDetect() {
        // When no fragment carries the tag, nothing is removed.
        val fragment = requireFragmentManager().findFragmentByTag("DetectFragment")
        if (fragment != null) {
            requireFragmentManager().beginTransaction()
                .remove(fragment)
                .commit()
        }
    }

}
