/*
 * Covers SplashActivity's start, which asks the server for the latest version and then opens
 * LoginActivity. With a saved token and AUTO_LOGIN in user_prefs it opens MainActivity instead,
 * and it shows an update dialog when the server reports a newer version. AccountRun supplies the
 * app, the server, account creation and the helpers that open activities and wait. Each test sets
 * the server's latest version, and the @After hook sets it back to the "3.8.5" entry that the
 * first test uses for a start without a dialog.
 */
package com.example.danmaku.app.ui.splash

import android.app.DownloadManager
import android.content.Context
import android.view.View
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.ui.login.AccountRun
import com.example.danmaku.app.ui.login.LoginActivity
import com.example.danmaku.app.ui.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The start's version check, then the login screen or auto-login; the update dialog and download. */
@RunWith(RobolectricTestRunner::class)
class StartAndUpdateTest {
    private val run = AccountRun()
    private val appVersionUrl = "https://downloads.example/starter/android/%E5%8F%A0%E5%8F%A0%E7%A4%BE.apk"

    /**
     * The first test makes this same call, so the newer versions set by the update tests do not
     * stay on the server for the tests after them.
     */
    @After
    fun appVersionAgain() = run.server.setLatestVersion("5", "3.8.5", appVersionUrl, "", false)

    @Test
    fun startChecksTheVersionAndWithoutPromptOpensLogin() {
        appVersionAgain()
        // The request count is taken before the start, so only requests made by this start are
        // searched for the version call.
        val calls = run.server.requests().size
        run.open(SplashActivity::class.java)

        run.started(LoginActivity::class.java)
        assertTrue(run.server.requests().drop(calls).any { it.startsWith("POST app.example/api/sundry/latest_version/ 200") })
        // When the server's version is not newer, no dialog at all may appear.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun startWithSavedTokenAndAutoLoginEntersMain() {
        val token = run.account(run.freshPhone(), "secret-1")
        // Stored the way the app keeps a login, with a token just issued by the server for a new
        // account.
        run.app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit()
            .putString("TOKEN", token).putBoolean("AUTO_LOGIN", true).commit()

        run.open(SplashActivity::class.java)

        run.started(MainActivity::class.java)
    }

    @Test
    fun updateDialogShowsTheNewerVersionAndDownloadsTheStandInFile() {
        val url = "https://downloads.example/danmaku/danmaku-3.9.0.apk"
        // A newer, unforced version with a log text. The dialog must show that version and log and
        // offer the Later button.
        run.server.setLatestVersion("6", "3.9.0", url, "新增弹幕皮肤", false)
        // Grants the install-packages permission in the shadow package manager before the start.
        shadowOf(run.app.packageManager).setCanRequestPackageInstalls(true)

        val splash = run.open(SplashActivity::class.java)
        run.waitFor("the update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = run.shownDialog()
        assertEquals("3.9.0", dialog.findViewById<TextView>(R.id.tvNewVersion).text.toString())
        assertEquals("新增弹幕皮肤", dialog.findViewById<TextView>(R.id.tvUpdateLog).text.toString())
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.btnLater).visibility)

        // Clicking Update must enqueue exactly one DownloadManager request, for the URL the server
        // gave.
        run.click(dialog.findViewById(R.id.btnUpdate))
        val downloads = shadowOf(splash.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        assertEquals(url, shadowOf(downloads.getRequest(0)).uri.toString())
    }

    @Test
    fun forcedUpdateDialogHasNoLaterButton() {
        // The same newer version but forced, so the dialog must show the forced badge and hide
        // Later.
        run.server.setLatestVersion("6", "3.9.0", "https://downloads.example/danmaku/danmaku-3.9.0.apk", "", true)

        run.open(SplashActivity::class.java)
        run.waitFor("the update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }

        val dialog = run.shownDialog()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.tvForceUpdateBadge).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnLater).visibility)
    }
}
