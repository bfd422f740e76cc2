/*
 * Keeps user settings as Boolean and String properties backed by the given SharedPreferences
 * through property delegates, each with its own default. The ISettingsSpDataSource members read
 * from these properties, so anything written through them shows up there.
 */
package com.privenix.teacher.user.data

import android.content.SharedPreferences
import com.privenix.teacher.data.ISettingsSpDataSource
import hx.infrastructure.android.content.SharedPreferencesHolder
import hx.infrastructure.android.content.SharedPreferencesHolderProperty

class UserSettingsSpDataSource(override val sp: SharedPreferences) : ISettingsSpDataSource, SharedPreferencesHolder {
    // 是否启用AI识别
    var enableAIDetect by SharedPreferencesHolderProperty.Boolean(default = true)

    // 是否启用降噪
    var enableNoiseReduction by SharedPreferencesHolderProperty.Boolean(default = true)

    /**
     * Starts false until it is written.
     */
    var hasLogDeviceInfo by SharedPreferencesHolderProperty.Boolean(default = false)

    // 调试用的ApiBaseUrl
    var debugBaseUrl by SharedPreferencesHolderProperty.String(default = "https://qa.example/manager/")

    /**
     * The saved debugBaseUrl, or null while none has been saved.
     */
    override val customBaseUrl: String?
        get() = if (sp.contains("debugBaseUrl")) debugBaseUrl else null

    /**
     * Mirrors enableAIDetect, so it reads true until that setting is saved as false.
     */
    override val isEnableAIDetect: Boolean
        get() = enableAIDetect
}
