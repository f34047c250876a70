/*
 * Covers two account flows through AccountRun. The first chooses a first password in
 * SetPasswordDialog after a code login. The second logs out from the personal centre and from the
 * account-security screen. The code login is driven through LoginViewModel directly, and the
 * dialog is found by its fragment tag once it is visible. Logout is checked in the saved
 * "user_prefs" preferences and in the server's per-user token count, which must drop by one for
 * each logout.
 */
package com.example.danmaku.app.ui.login

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import com.example.danmaku.R
import com.example.danmaku.app.ui.login.AccountRun.Companion.md5
import com.example.danmaku.app.ui.main.AccountSecurityActivity
import com.example.danmaku.app.ui.main.MainActivity
import com.example.danmaku.app.ui.main.PersonalCenterActivity
import com.example.danmaku.app.ui.splash.SplashActivity
import com.example.danmaku.app.ui.widgets.SetPasswordDialog
import com.example.danmaku.app.viewModel.LoginViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Setting a password in SetPasswordDialog after a login without one; logging out. */
@RunWith(RobolectricTestRunner::class)
class SetPasswordAndLogoutTest {
    private val run = AccountRun()

    @Test
    fun setsAPasswordInTheDialogAfterACodeLogin() {
        val phone = run.freshPhone()
        val login = run.loginScreen()
        // the login screen's code form (activity_login) is not in its current layout: its calls, made directly
        val model = ViewModelProvider(login)[LoginViewModel::class.java]
        // smsCode runs sendVerification first, so loginRegister gets the code the server actually
        // issued.
        model.loginRegister(phone, run.smsCode(phone) { model.sendVerification(phone) })

        var dialog: SetPasswordDialog? = null
        // The dialog is added after the login's answer arrives, so it is polled for by its tag
        // until it is visible.
        run.waitFor("the set-password dialog") {
            dialog = login.supportFragmentManager.findFragmentByTag("SetPasswordDialog") as SetPasswordDialog?
            dialog?.isVisible == true
        }
        val view = dialog!!.requireView()
        run.type(view, R.id.et_password, "first-pass")
        run.type(view, R.id.et_confirm_password, "first-pass")
        run.click(view.findViewById(R.id.btn_set_password))

        run.started(MainActivity::class.java)
        // The password reaches the server after MainActivity starts, so the stored MD5 is waited
        // for rather than checked at once.
        run.waitFor("the password at the stand-in") { run.server.user(phone)!!["password"] == md5("first-pass") }
        // The server keeps is_setpwd as the string "1" once a password is set.
        assertEquals("1", run.server.user(phone)!!["is_setpwd"])
        assertTrue(login.supportFragmentManager.fragments.none { it is SetPasswordDialog })
        // the login screen takes the refreshed info before the test ends, so nothing of it reaches the next test
        run.waitFor("the refreshed user info") { model.currentUserInfo.value?.isSetPwd == 1 }
    }

    @Test
    fun logOutReturnsToTheLoginScreenAndClearsTheSavedLogin() {
        val phone = run.freshPhone()
        run.account(phone, "pass-word")
        val prefs = run.app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
        var login = run.loginScreen()
        // 退出登录 in the personal centre (confirmed in its dialog), then in 账号与安全
        for (logOut in listOf({
            run.click(run.open(PersonalCenterActivity::class.java), R.id.btn_logout)
            run.click(run.shownDialog().findViewById(R.id.tv_confirm))
        }, { run.click(run.open(AccountSecurityActivity::class.java), R.id.btn_logout) })) {
            // Each round logs in by password first, so there is a token to revoke; the second
            // round starts from the login screen reopened at the end of the first.
            run.click(login, R.id.btn_password_login)
            val screen = run.open(PasswordLoginActivity::class.java, run.started(PasswordLoginActivity::class.java))
            run.type(screen, R.id.et_phone, phone)
            run.type(screen, R.id.et_password, "pass-word")
            run.click(screen, R.id.btn_login)
            run.started(MainActivity::class.java)
            assertNotNull(prefs.getString("TOKEN", null))
            // The token count before logging out; the logout must remove exactly one.
            val tokens = run.server.user(phone)!!["tokens"]!!.toInt()

            logOut()

            run.started(LoginActivity::class.java)
            assertNull(prefs.getString("TOKEN", null))
            // Auto-login must be switched off as well, not only the token removed.
            assertFalse(prefs.getBoolean("AUTO_LOGIN", false))
            assertEquals(tokens - 1, run.server.user(phone)!!["tokens"]!!.toInt())
            // A restart from SplashActivity must lead to the login screen again, and that screen
            // starts the next round.
            run.open(SplashActivity::class.java)
            login = run.open(LoginActivity::class.java, run.started(LoginActivity::class.java))
        }
    }
}
