/*
 * Tests MainActivity after login, using SignedInApp to launch it and wait. The tabs test clicks
 * each bottom tab and waits for the matching fragment in fragment_container. The guide test walks
 * the first-run overlay step by step, tapping each target and checking the step number saved in
 * "guide_prefs". It then checks that the guide is marked completed and is absent on a later
 * launch. The drawer test gives an account points elsewhere so the server sets a membership
 * expiry. It then checks the drawer's expiry and nickname, and that settings closes the drawer and
 * starts SettingsActivity.
 */
package com.example.danmaku.app.ui.main

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.core.view.GravityCompat
import com.example.danmaku.R
import com.example.danmaku.app.ui.danmaku.DanmakuSettingsFragment
import com.example.danmaku.app.ui.home.HomeFragment
import com.example.danmaku.app.ui.main.SignedInApp.launchMain
import com.example.danmaku.app.ui.main.SignedInApp.waitUntil
import com.example.danmaku.app.ui.profile.ProfileFragment
import com.example.danmaku.app.ui.square.CharacterSquareFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Locale

/** MainActivity after login: its tabs, the first-run guide and the side drawer. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * The fragment now in the container, or null if there is none.
     */
    private fun shown(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.fragment_container)

    @Test
    fun theFourTabsSwitchTheScreen() {
        val main = launchMain()
        assertTrue(shown(main) is HomeFragment)
        // The last pair returns to HomeFragment, so each of the four tabs is checked while
        // switching away from another.
        for ((tab, type) in listOf(R.id.tab_square to CharacterSquareFragment::class, R.id.tab_setting to DanmakuSettingsFragment::class,
                R.id.tab_mine to ProfileFragment::class, R.id.tab_home to HomeFragment::class)) {
            main.findViewById<View>(tab).performClick()
            waitUntil { type.isInstance(shown(main)) }
            // The failure message names the tab's resource entry and what is shown instead.
            assertTrue("${main.resources.getResourceEntryName(tab)} → ${shown(main)}", type.isInstance(shown(main)))
        }
    }

    @Test
    fun firstRunGuideStepsThroughToItsEndAndIsNotShownAgain() {
        val main = launchMain(firstRun = true)
        fun overlay() = main.findViewById<ViewGroup>(R.id.guide_overlay)
        fun step() = main.getSharedPreferences("guide_prefs", Context.MODE_PRIVATE).getInt("current_guide_step", 0)
        // Guide buttons are matched by their text inside the overlay and waited for, since the
        // overlay can appear only after looper work.
        fun action(text: String) {
            assertTrue("引导「$text」", waitUntil { overlay()?.findViewWithText(text) != null })
            overlay()!!.findViewWithText(text)!!.performClick()
        }
        fun tap(id: Int, nextStep: Int) {
            assertTrue("引导停在第 ${step()} 步", waitUntil { overlay()?.findViewById<View>(R.id.guide_arrow_line) != null })
            // The target is looked up first in fragments' views, taking the first shown one, and
            // then in the activity, where the bottom tabs are.
            val target = main.supportFragmentManager.fragments.firstNotNullOfOrNull { it.view?.findViewById<View>(id)?.takeIf(View::isShown) }
                ?: main.findViewById(id)
            target.performClick()
            // Each tap must move the saved step to nextStep before the next tap is tried.
            assertTrue("第 $nextStep 步", waitUntil { step() == nextStep })
        }

        action("开始体验")
        tap(R.id.tab_square, 2)
        tap(R.id.btn_add, 3)
        tap(R.id.card_manage, 4)
        tap(R.id.tab_setting, 5)
        tap(R.id.btn_mode_normal, 6)
        tap(R.id.tab_home, 7)
        tap(R.id.launch_barrage_button_fragment, 8)
        action("下一步")
        // Step 9 follows the 下一步 action, with no target to tap.
        assertTrue(waitUntil { step() == 9 })
        action("知道了")

        assertNull(overlay())
        assertTrue(main.getSharedPreferences("guide_prefs", Context.MODE_PRIVATE).getBoolean("guide_completed", false))
        val again = SignedInApp.open<MainActivity>(android.content.Intent(main, MainActivity::class.java))
        // Waits one second on a condition that never holds, giving a guide time to show if one
        // were scheduled.
        waitUntil(1_000) { false }
        assertNull(again.findViewById<View>(R.id.guide_overlay))
    }

    @Test
    fun drawerShowsTheProfileAndMembershipExpiryAndOpensSettings() {
        val account = SignedInApp.newAccount()
        SignedInApp.checkInElsewhere(account) // points, and with them a membership expiry
        val main = launchMain(account)
        val user = SignedInApp.server.user(account.phone)!!
        val expiry = main.findViewById<TextView>(R.id.tv_member_expiry)
        // The server gives the expiry in a US-locale "EEE, dd MMM yyyy HH:mm:ss z" form; it is
        // reparsed and shown as yyyy-MM-dd HH:mm in the default locale after the 会员期限： prefix,
        // which the drawer must match.
        val expected = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).parse(user["cota_expire_time"])!!
            .let { "会员期限：" + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(it) }

        assertTrue(waitUntil { expiry.text.toString() == expected })
        assertEquals(user["nickname"], main.findViewById<TextView>(R.id.tv_username).text.toString())

        main.findViewById<View>(R.id.ll_settings).performClick()
        // Opening settings also closes the drawer.
        assertFalse(main.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START))
        assertEquals(SettingsActivity::class.java.name, SignedInApp.startedFrom(main).component?.className)
    }

    /**
     * Returns the first descendant that findViewsWithText matches for text, or null; that match
     * ignores case and also accepts text that only contains the argument.
     */
    private fun ViewGroup.findViewWithText(text: String): View? {
        val found = ArrayList<View>()
        findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.firstOrNull()
    }

}
