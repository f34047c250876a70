package com.example.danmaku.app.ui.login

import android.content.Intent
import com.example.danmaku.R
import com.example.danmaku.app.ui.login.AccountRun.Companion.md5
import com.example.danmaku.app.ui.main.MainActivity
import com.example.danmaku.app.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** SMS code and password login, forgotten password, and the register and set-new-password screens. */
@RunWith(RobolectricTestRunner::class)
class LoginAndPasswordScreensTest {
    private val run = AccountRun()

    /**
     * Clicking the phone-login button only records a start request; the test then builds
     * PhoneLoginActivity from that intent itself.
     */
    private fun phoneLoginScreen(): PhoneLoginActivity {
        val login = run.loginScreen()
        run.click(login, R.id.btn_phone_login)
        return run.open(PhoneLoginActivity::class.java, run.started(PhoneLoginActivity::class.java))
    }

    /**
     * Defaults to a fresh agreed login screen; a caller can pass the login screen a flow returned
     * to, so both attempts start there.
     */
    private fun passwordLoginScreen(login: LoginActivity = run.loginScreen()): PasswordLoginActivity {
        run.click(login, R.id.btn_password_login)
        return run.open(PasswordLoginActivity::class.java, run.started(PasswordLoginActivity::class.java))
    }

    /** Logs in on the password screen; true when it went on to the main screen. */
    private fun passwordLogin(screen: PasswordLoginActivity, phone: String, password: String): Boolean {
        run.type(screen, R.id.et_phone, phone)
        run.type(screen, R.id.et_password, password)
        // The toast count is taken before the click, so any new toast, whatever its text, counts
        // as this attempt's answer.
        val toasts = run.toasts().size
        run.click(screen, R.id.btn_login)
        // Success finishes the screen and failure shows a toast; waiting on either avoids a fixed
        // delay.
        run.waitFor("the login's answer") { screen.isFinishing || run.toasts().size > toasts }
        // On success the MainActivity start is taken off the queue, so a later started() call does
        // not see it.
        if (screen.isFinishing) run.started(MainActivity::class.java)
        return screen.isFinishing
    }

    @Test
    fun phoneCodeLoginCreatesTheAccountAndRefusesAWrongCode() {
        val phone = run.freshPhone()
        val screen = phoneLoginScreen()
        run.type(screen, R.id.et_phone, phone)
        val code = run.smsCode(phone) { run.click(screen, R.id.tv_get_verification) }

        // The wrong code is any six digits other than the issued one: if the server issued 123456,
        // then 654321 is sent instead.
        run.type(screen, R.id.et_verification, if (code == "123456") "654321" else "123456")
        run.click(screen, R.id.btn_login)
        run.waitFor("the refusal") { run.toasts().contains("验证码错误") }
        // The refused attempt must leave no user record at the server, and the screen must stay
        // open for a retry.
        assertNull(run.server.user(phone))
        assertFalse(screen.isFinishing)

        run.type(screen, R.id.et_verification, code)
        run.click(screen, R.id.btn_login)
        run.started(MainActivity::class.java)
        // The server stores the number with the +86 prefix in front of what was typed.
        assertEquals("+86$phone", run.server.user(phone)!!["phone_number"])
        // the login is kept: a restart goes on to the main screen
        run.open(SplashActivity::class.java)
        run.started(MainActivity::class.java)
    }

    @Test
    fun passwordLoginSendsTheMd5AndRefusesAWrongPassword() {
        val phone = run.freshPhone()
        run.account(phone, "right-pass")
        val screen = passwordLoginScreen()

        assertFalse(passwordLogin(screen, phone, "wrong-pass"))
        assertEquals("账号或密码错误", run.toasts().last())

        assertTrue(passwordLogin(screen, phone, "right-pass"))
        // The stored value is the 32-digit hex MD5 of the plain password, the form in which
        // run.account registered it.
        assertEquals(md5("right-pass"), run.server.user(phone)!!["password"])
    }

    @Test
    fun forgotPasswordSetsANewOneThatLogsInWhileTheOldOneNoLongerDoes() {
        val phone = run.freshPhone()
        run.account(phone, "old-pass")
        val passwordScreen = passwordLoginScreen()
        run.click(passwordScreen, R.id.tv_forget_password)
        val forgot = run.open(ForgotPasswordStep1Activity::class.java, run.started(ForgotPasswordStep1Activity::class.java))

        run.type(forgot, R.id.et_phone, phone)
        // The code is read from the server after the step-1 screen's "get code" click and typed
        // into the same screen.
        run.type(forgot, R.id.et_verification, run.smsCode(phone) { run.click(forgot, R.id.tv_get_verification) })
        run.type(forgot, R.id.et_new_password, "new-pass")
        run.type(forgot, R.id.et_confirm_password, "new-pass")
        run.click(forgot, R.id.btn_confirm)
        // A confirmed reset returns to LoginActivity; that one screen is reused for both checks
        // below.
        val back = run.open(LoginActivity::class.java, run.started(LoginActivity::class.java))

        // Each check opens a new password screen from the same login screen; the old password must
        // fail before the new one succeeds.
        assertFalse(passwordLogin(passwordLoginScreen(back), phone, "old-pass"))
        assertTrue(passwordLogin(passwordLoginScreen(back), phone, "new-pass"))
    }

    @Test
    fun registerScreenByItsIntentCreatesAnAccountWithItsPassword() {
        val phone = run.freshPhone()
        // Opened directly by its default intent, not through the login screen.
        val register = run.open(RegisterActivity::class.java)
        run.type(register, R.id.et_phone, phone)
        run.type(register, R.id.et_verification, run.smsCode(phone) { run.click(register, R.id.tv_get_verification) })
        run.type(register, R.id.et_password, "reg-pass")
        run.type(register, R.id.et_confirm_password, "reg-pass")
        run.click(register, R.id.btn_confirm)

        run.started(LoginActivity::class.java)
        assertEquals(md5("reg-pass"), run.server.user(phone)!!["password"])
    }

    @Test
    fun setNewPasswordScreenByItsIntentChangesThePassword() {
        val phone = run.freshPhone()
        run.account(phone, "old-pass")
        // what the step before it would do: have a code sent to the phone
        val step1 = run.open(ForgotPasswordStep1Activity::class.java)
        run.type(step1, R.id.et_phone, phone)
        val code = run.smsCode(phone) { run.click(step1, R.id.tv_get_verification) }
        // The phone and the issued code go in as the EXTRA_PHONE and EXTRA_CODE extras this screen
        // defines.
        val screen = run.open(SetNewPasswordActivity::class.java, Intent(run.app, SetNewPasswordActivity::class.java)
            .putExtra(SetNewPasswordActivity.EXTRA_PHONE, phone)
            .putExtra(SetNewPasswordActivity.EXTRA_CODE, code))
        run.type(screen, R.id.et_new_password, "newer-pass")
        run.type(screen, R.id.et_confirm_password, "newer-pass")
        run.click(screen, R.id.btn_confirm)

        // Success shows as a return to LoginActivity and the server's stored MD5 of the new
        // password.
        run.started(LoginActivity::class.java)
        assertEquals(md5("newer-pass"), run.server.user(phone)!!["password"])
    }
}
