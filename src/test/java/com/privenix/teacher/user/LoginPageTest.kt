/*
 * Starts the app with no stored login and works its login page against StandIn, through the Page
 * helper's typing, tapping and polling. One test requests an SMS code, runs the resend countdown
 * to its end on the main looper's clock, logs in with the code StandIn last sent and checks the
 * stored user and the route. The other checks the messages for input rejected before any request
 * and for a code that StandIn rejects.
 */
package com.privenix.teacher.user

import android.os.Looper
import android.widget.Button
import com.cyvetor.AppRun
import com.cyvetor.StandIn
import com.privenix.teacher.data.IUserRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The login page the app starts on, against the stand-in: SMS code, countdown, login, wrong input. */
@RunWith(RobolectricTestRunner::class)
class LoginPageTest : KoinComponent {
    private val users: IUserRepository by inject()

    @Test
    fun anSmsCodeLogsTheTeacherInAndOpensTheTaskHome() {
        val page = Page(AppRun.start())
        assertEquals("/user/login", page.route)
        page.type(R.id.etCellphone, StandIn.PHONE)
        page.tap(R.id.btnSendMsg)
        page.until("the code is sent") { page.toast == "短信码发送成功" }
        // Right after sending, the button shows a 60-second countdown and is disabled.
        assertEquals("(60)秒后可重新发送", page.text(R.id.btnSendMsg))
        assertFalse(page.view<Button>(R.id.btnSendMsg).isEnabled)
        // The button counts down once a second and comes back after 60 s.
        repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        assertEquals("重新获取验证码", page.text(R.id.btnSendMsg))
        assertTrue(page.view<Button>(R.id.btnSendMsg).isEnabled)

        // StandIn.lastCode() gives the code StandIn sent for the request above.
        page.type(R.id.etPassword, StandIn.lastCode())
        page.tap(R.id.btnLogin)
        page.until("the login page closes") { page.route != "/user/login" }
        assertEquals(StandIn.PHONE, users.user!!.cellphone)
        assertEquals(9001L, users.user!!.gid)
        assertTrue(users.user!!.key.isNotEmpty())
        assertEquals("/task/home", page.route)
    }

    @Test
    fun wrongInputAndAWrongCodeGiveTheirMessages() {
        val page = Page(AppRun.start())
        // Read without waiting, so this message must appear as soon as the tap is handled.
        page.type(R.id.etCellphone, "1380000")
        page.tap(R.id.btnSendMsg)
        assertEquals("请输入正确的手机号", page.toast)
        page.type(R.id.etCellphone, StandIn.PHONE)
        page.type(R.id.etPassword, "12345")
        page.tap(R.id.btnLogin)
        assertEquals("请输入正确的手机号或验证码", page.toast)
        // A code the stand-in never sent: its own code and message, and no user is stored.
        page.type(R.id.etPassword, if (runCatching { StandIn.lastCode() }.getOrNull() == "000000") "111111" else "000000")
        page.tap(R.id.btnLogin)
        page.until("the server's answer shows") { page.toast != "请输入正确的手机号或验证码" }
        assertEquals("40002, 验证码错误或已失效", page.toast)
        assertEquals("/user/login", page.route)
        // After the rejected login a user object still exists, but its key stays empty.
        assertEquals("", users.user!!.key)
    }
}
