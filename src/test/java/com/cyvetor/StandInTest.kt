package com.cyvetor

import com.privenix.teacher.user.data.UserRepository
import com.privenix.teacher.user.data.UserSettingsSpDataSource
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import org.robolectric.RobolectricTestRunner

/** The app reaches the stand-in server through its own base-URL setting and service classes. */
@RunWith(RobolectricTestRunner::class)
class StandInTest : KoinComponent {
    private val repository: UserRepository by inject()

    @Test
    fun theAppsServiceReachesTheStandInThroughTheSetting() = runBlocking {
        AppRun.start()
        val settings: UserSettingsSpDataSource by inject()
        assertEquals("http://127.0.0.1:8787/manager/", settings.customBaseUrl)
        val user = StandIn.login()
        assertEquals(StandIn.PHONE, user.cellphone)
        assertEquals(9001L, user.gid)
        assertTrue(user.key.isNotEmpty())
        // A statistics call carries the key and comes back through GetStatisticsResponse's rows.
        assertTrue(repository.service.getStatistic(user.gid, user.key).getOrThrow().isNotEmpty())
    }
}
