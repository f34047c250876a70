/*
 * Checks the settings area screen by screen. SignedInApp's helpers sign in, launch MainActivity
 * and click through to the screen under test, and each test reads either the intent that screen
 * started or the views it shows. Rows that open app pages are checked by building the started
 * activity and comparing its class. Rows that open system settings are checked only by the
 * intent's action, data and extras, since nothing is built for them. The agreement pages and the
 * app list are built directly with Robolectric, without a signed-in launch.
 */
package com.example.danmaku.app.ui.main

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.danmaku.R
import com.example.danmaku.app.ui.login.PrivacyPolicyActivity
import com.example.danmaku.app.ui.login.UserAgreementActivity
import com.example.danmaku.app.ui.main.SignedInApp.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings screens: SettingsActivity from the drawer, the pages it opens, permissions and the app list. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {

    /**
     * The settings row is clicked on MainActivity itself, while the permissions row used further
     * down sits in the Mine tab.
     */
    private fun settings(account: SignedInApp.Account = SignedInApp.newAccount()): SettingsActivity {
        val main = SignedInApp.launchMain(account)
        main.findViewById<View>(R.id.ll_settings).performClick()
        return SignedInApp.open(SignedInApp.startedFrom(main))
    }

    @Test
    fun settingsRowsOpenTheirPages() {
        val screen = settings()
        // After each click, the next intent started by the settings screen is read, so the rows
        // are checked one at a time in list order. A row that starts nothing makes startedFrom
        // fail after its timeout.
        for ((row, page) in listOf(R.id.ll_privacy_policy to PrivacyPolicyActivity::class.java,
                R.id.ll_user_agreement to UserAgreementActivity::class.java, R.id.ll_about_us to AboutUsActivity::class.java)) {
            screen.findViewById<View>(row).performClick()
            val opened = SignedInApp.open<android.app.Activity>(SignedInApp.startedFrom(screen))
            assertEquals(page, opened.javaClass)
        }
    }

    @Test
    fun accountSecurityShowsTheBoundPhone() {
        val account = SignedInApp.newAccount()
        val screen = settings(account)
        screen.findViewById<View>(R.id.ll_account_security).performClick()
        val security = SignedInApp.open<AccountSecurityActivity>(SignedInApp.startedFrom(screen))

        val phone = security.findViewById<TextView>(R.id.tv_phone_action)
        // newAccount gives phones a +86 prefix, which the screen shows without. The wait allows
        // for the text being set after an asynchronous load.
        assertTrue(waitUntil { phone.text.toString() == account.phone.removePrefix("+86") })
    }

    @Test
    fun agreementPagesShowTheServiceAgreementAndTheTermsOfUse() {
        // nothing in the app starts these pages yet: their own start helpers open them from a screen
        val context = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The explicit type on listOf lets the two function references be used as (Context) ->
        // Unit.
        for ((start, title) in listOf<Pair<(android.content.Context) -> Unit, Int>>(
                AgreementDetailActivity::startServiceAgreement to R.string.pay_agreement_title,
                AgreementDetailActivity::startTermsOfUse to R.string.terms_of_use_title)) {
            start(context)
            val page = SignedInApp.open<AgreementDetailActivity>(shadowOf(context).nextStartedActivity)
            assertEquals(context.getString(title), page.findViewById<TextView>(R.id.tv_title).text.toString())
            assertTrue(page.findViewById<TextView>(R.id.tv_user_agreement).text.isNotBlank())
        }
    }

    @Test
    fun eachPermissionRowOpensItsSystemSettingsScreen() {
        val main = SignedInApp.launchMain()
        SignedInApp.mineTab(main).findViewById<View>(R.id.ll_permissions).performClick()
        val screen = SignedInApp.open<PermissionSettingsActivity>(SignedInApp.startedFrom(main))
        // Expected data for the rows that target this app: a package URI built from the app's own
        // package name.
        val pkg = "package:${screen.packageName}"
        // Two rows expect null data. The notification row is then checked for EXTRA_APP_PACKAGE
        // instead, and the usage-access row is checked only for its action.
        val rows = listOf(
            Triple(R.id.ll_overlay_permission, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg),
            Triple(R.id.ll_notification_permission, Settings.ACTION_APP_NOTIFICATION_SETTINGS, null),
            Triple(R.id.ll_power_optimization, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg),
            Triple(R.id.ll_auto_start, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg),
            Triple(R.id.ll_background_chart, Settings.ACTION_USAGE_ACCESS_SETTINGS, null))
        for ((row, action, data) in rows) {
            screen.findViewById<View>(row).performClick()
            val opened: Intent = shadowOf(screen).nextStartedActivity
            assertEquals(action, opened.action)
            assertEquals(data, opened.dataString)
            if (data == null && action == Settings.ACTION_APP_NOTIFICATION_SETTINGS) {
                assertEquals(screen.packageName, opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))
            }
        }
    }

    @Test
    fun appListShowsTheSupportedApps() {
        // The wait lets the list lay out at least one child. The adapter's item count covers the
        // whole data set, while the name is read from the first laid-out row.
        val screen = Robolectric.buildActivity(AppListActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { list.childCount > 0 }
        assertEquals(8, list.adapter!!.itemCount)
        assertEquals("恋与深空", list.getChildAt(0).findViewById<TextView>(R.id.tv_app_name).text.toString())
    }
}
