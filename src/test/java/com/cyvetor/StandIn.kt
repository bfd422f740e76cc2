package com.cyvetor

import com.privenix.teacher.domain.UserInfo
import com.privenix.teacher.user.data.UserRepository
import hx.infrastructure.collection.ActionResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertSame
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import java.net.URL

/** The stand-in server as tests reach it (stubs/server, started by .ci/run or stubs/server/run.sh). */
object StandIn : KoinComponent {
    const val PHONE = "13800000000"

    /** The last SMS code the stand-in made for [cellphone], read through its test hook. */
    fun lastCode(cellphone: String = PHONE): String =
        URL("http://127.0.0.1:8787/standin/last-code?cellphone=$cellphone").readText().trim()

    /**
     * Logs the seeded teacher in through the app's own user service and stores the user as the
     * login page does; the app must have started (a Robolectric test).
     */
    fun login(): UserInfo = runBlocking {
        // The inject is resolved inside the call, from the Koin the app's start has set up.
        // Without a started app it fails.
        val repository: UserRepository by inject()
        assertSame(ActionResult.Success, repository.service.requestEnterCode(PHONE))
        val user = repository.service.login(PHONE, lastCode()).getOrThrow()
        repository.updateUser(user)
        user
    }
}
