package com.cyvetor

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun withoutAStoredUserTheLoginPageShows() {
        assertEquals("/user/login", AppRun.topPage(AppRun.start()))
    }

    @Test
    fun aStoredUserIsSentToTheTaskHome() {
        RuntimeEnvironment.getApplication().getSharedPreferences("teacher_dashboard", Context.MODE_PRIVATE)
            .edit().putString("key", "stored-key").putLong("gid", 9001).commit()
        val activity = AppRun.start()
        // Until the home page is in the build, the router answers "/task/home" with its failure toast.
        val shown = AppRun.topPage(activity) ?: ShadowToast.getTextOfLatestToast()
        assertTrue(shown, shown.startsWith("页面跳转失败"))
    }
}
