/*
 * Tests QQ and WeChat login from the login screen. QQ login goes through the QQ SDK to the server,
 * which either leads to MainActivity or asks for a phone through BindPhoneActivity; the test
 * accepts both outcomes. For WeChat, installWeChat puts a signed WeChat package on the device so
 * the SDK starts it, and weChatReply gives WXEntryActivity the answer to the request's state. A
 * bind-phone screen is completed with a fresh phone and its result is handed back to the login
 * screen. After that, MainActivity must start and the server user must carry the matching openid.
 */
package com.example.danmaku.app.ui.login

import android.content.Intent
import com.example.danmaku.R
import com.example.danmaku.app.ui.main.MainActivity
import com.example.danmaku.app.ui.login.AccountRun.Companion.installWeChat
import com.example.danmaku.app.ui.login.AccountRun.Companion.weChatReply
import com.example.danmaku.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.random.Random

/** QQ login through the QQ stand-in and WeChat login through the WeChat SDK, binding a phone where asked. */
@RunWith(RobolectricTestRunner::class)
class ThirdPartyLoginTest {
    private val run = AccountRun()

    /** Completes the bind-phone screen that [login] opened with [request], and hands its result back. */
    private fun bindPhone(login: LoginActivity, request: Intent, phone: String) {
        val bind = run.open(BindPhoneActivity::class.java, request)
        run.type(bind, R.id.et_phone, phone)
        run.type(bind, R.id.et_verification, run.smsCode(phone) { run.click(bind, R.id.tv_get_verification) })
        run.click(bind, R.id.btn_submit)
        assertTrue(bind.isFinishing)
        // Activities here are built one by one, so the bind screen's result is delivered to the
        // login screen by hand.
        shadowOf(login).receiveResult(request, shadowOf(bind).resultCode, shadowOf(bind).resultIntent)
    }

    @Test
    fun qqLoginEndsInMainBindingAPhoneWhereTheStandInAsks() {
        val login = run.loginScreen()
        run.click(login, R.id.btn_qq_login)
        var next: Intent? = null
        run.waitFor("the QQ login's next screen") { next = shadowOf(run.app).nextStartedActivity; next != null }
        // The process has a single QQ user, which an earlier test may already have given an
        // account, so binding may or may not be asked for.
        if (next!!.component!!.className == BindPhoneActivity::class.java.name) {
            val phone = run.freshPhone()
            bindPhone(login, next!!, phone)
            run.started(MainActivity::class.java)
            assertNotNull(run.server.user(phone)!!["qq_openid"])
        } else {
            assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        }

        // A second QQ login must go straight to MainActivity now that the QQ user has an account.
        val again = run.open(LoginActivity::class.java)
        run.click(again, R.id.btn_qq_login)
        run.started(MainActivity::class.java)
    }

    @Test
    fun weChatLoginThroughTheSdkBindsAPhoneThenEntersMain() {
        installWeChat(run.app)
        val login = run.loginScreen()
        run.click(login, R.id.btn_wechat_login)
        val request = shadowOf(run.app).nextStartedActivity
        // The SDK's request goes to the WeChat package, which it can reach only after
        // installWeChat.
        assertEquals("com.tencent.mm", request.component!!.packageName)

        val code = "wx-code-" + Random.nextLong(1L shl 40)
        // The reply carries the state read back from the request the SDK sent, paired with a new
        // random code.
        run.open(WXEntryActivity::class.java, weChatReply(run.app, code, SendAuth.Req(request.extras).state))
        val bindRequest = run.started(BindPhoneActivity::class.java)
        val phone = run.freshPhone()
        bindPhone(login, bindRequest, phone)

        run.started(MainActivity::class.java)
        assertNotNull(run.server.user(phone)!!["wx_openid"])
    }
}
