/*
 * Drives the login screen's first-run privacy dialog and its two legal links through AccountRun,
 * which starts the app from SplashActivity and opens the login screen it leads to. Each test gets
 * its own AccountRun, so the shared user repository is reset to the new Application before any
 * screen opens. Agreeing is checked through PrivacyPolicyManager and by reopening the login screen
 * with no dialog showing. Declining passes through a second confirmation dialog before the screen
 * closes. The agreement text's clickable spans are invoked directly, and each must start a page
 * with non-blank content.
 */
package com.example.danmaku.app.ui.login

import android.app.AlertDialog
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.utils.PrivacyPolicyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The first run's privacy policy dialog, and the user agreement and privacy pages from the login screen. */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    /**
     * Built for each test method, since JUnit makes a new instance per test; its init resets the
     * repository singleton.
     */
    private val run = AccountRun()

    @Test
    fun privacyPolicyAgreedGoesOnAndIsNotAskedAgain() {
        val login = run.startToLogin()
        val dialog = run.shownDialog()
        assertEquals("隐私政策", dialog.findViewById<TextView>(R.id.tv_privacy_title).text.toString())

        run.click(dialog.findViewById(R.id.btn_privacy_agree))

        assertFalse(dialog.isShowing)
        assertFalse(login.isFinishing)
        assertFalse(PrivacyPolicyManager(login).shouldShowPrivacyPolicy())
        // A second login screen opened after agreeing must show no dialog, so the agreement was
        // stored and not only dismissed.
        run.open(LoginActivity::class.java)
        assertTrue(ShadowDialog.getShownDialogs().count { it.isShowing } == 0)
    }

    @Test
    fun privacyPolicyDisagreedLeavesTheApp() {
        val login = run.startToLogin()
        run.click(run.shownDialog().findViewById(R.id.btn_privacy_disagree))

        // Declining is not final: a follow-up AlertDialog asks again, and its negative button is
        // the one that leaves.
        val ask = run.shownDialog() as AlertDialog
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Finishing can follow later looper work, so it is waited for rather than asserted at
        // once.
        run.waitFor("the login screen to close") { login.isFinishing }
        assertTrue(PrivacyPolicyManager(login).shouldShowPrivacyPolicy())
    }

    @Test
    fun userAgreementAndPrivacyPagesOpenFromTheLoginScreen() {
        val login = run.loginScreen()
        val text = login.findViewById<TextView>(R.id.tv_agreement_text).text as Spanned
        val links = text.getSpans(0, text.length, ClickableSpan::class.java)
        // The asserted order makes index 0 the agreement link and index 1 the privacy link used
        // below.
        assertEquals(listOf("用户协议", "隐私设置"), links.map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() })

        links[0].onClick(login.findViewById(R.id.tv_agreement_text))
        val agreement = run.open(UserAgreementActivity::class.java, run.started(UserAgreementActivity::class.java))
        assertTrue(agreement.findViewById<TextView>(R.id.tv_user_agreement).text.isNotBlank())

        links[1].onClick(login.findViewById(R.id.tv_agreement_text))
        val privacy = run.open(PrivacyPolicyActivity::class.java, run.started(PrivacyPolicyActivity::class.java))
        assertTrue(privacy.findViewById<TextView>(R.id.tv_privacy_content).text.isNotBlank())
    }
}
