/*
 * Starts the app under Robolectric and checks which page its start puts on top, and that a Glide
 * request built against the started activity gets the app's placeholder without asking for it.
 */
package com.cyvetor

import android.content.Context
import com.bumptech.glide.Glide
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun withoutAStoredUserTheLoginPageShows() {
        assertEquals("/user/login", AppRun.topPage(AppRun.start()))
    }

    @Test
    fun aStoredUserIsSentToTheTaskHome() {
        // A key and a gid saved before start are enough for the start to treat the user as logged
        // in.
        RuntimeEnvironment.getApplication().getSharedPreferences("teacher_dashboard", Context.MODE_PRIVATE)
            .edit().putString("key", "stored-key").putLong("gid", 9001).commit()
        assertEquals("/task/home", AppRun.topPage(AppRun.start()))
    }

    @Test
    fun imagesLoadWithTheAppsGlideModule() {
        assertEquals(R.mipmap.ic_placeholder, Glide.with(AppRun.start()).load("https://cdn.example/a.png").placeholderId)
    }
}
