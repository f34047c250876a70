/*
 * Exercises the Mine tab (ProfileFragment) of a signed-in MainActivity against the server that
 * SignedInApp talks to. Tests change the account at the server through SignedInApp.post or
 * checkInElsewhere. They then wait on the tab's views until those show the server's values, so
 * they check what the fragment loads after launch. The last test registers activities for mail and
 * sharing in the shadow package manager, then reads the clipboard and the intents the tab starts.
 */
package com.example.danmaku.app.ui.profile

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.ui.main.SignedInApp
import com.example.danmaku.app.ui.main.SignedInApp.mineTab
import com.example.danmaku.app.ui.main.SignedInApp.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Mine tab (ProfileFragment) reached from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    /**
     * Reads a view's text by id as a String; every comparison on the tab goes through it.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheCachedUserFirstThenTheServersInfo() {
        val account = SignedInApp.newAccount()
        val main = SignedInApp.launchMain(account)
        // Read before the update below, so it is the nickname the app received at launch; the
        // update makes the server and the stored user differ, so the two can be told apart on
        // screen.
        val cached = SignedInApp.server.user(account.phone)!!["nickname"]
        // the nickname changes at the server after the app has stored the user
        SignedInApp.post("https://danmaku.example/api/auth/update_user_info/", """{"nickname":"改过的名字"}""", account.token)

        // executePendingTransactions creates the fragment's view at once without running the
        // looper, so the watcher is attached before waitUntil lets any posted work run.
        main.findViewById<View>(R.id.tab_mine).performClick()
        main.supportFragmentManager.executePendingTransactions()
        val profile = (main.supportFragmentManager.findFragmentById(R.id.fragment_container) as ProfileFragment).requireView()
        val shown = mutableListOf<String>()
        // Records every text the nickname view takes, in order.
        profile.findViewById<TextView>(R.id.tv_nickname).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { shown += s.toString() }
        })

        assertTrue(waitUntil { profile.text(R.id.tv_nickname) == "改过的名字" })
        // Keeping only the two known names and dropping repeats leaves the order they first
        // appeared. For example, ["加载中...", cached, cached, "改过的名字"] becomes [cached, "改过的名字"],
        // which shows the stored name came first.
        assertEquals(listOf(cached, "改过的名字"), shown.filter { it == cached || it == "改过的名字" }.distinct())
        // A newly made account is on its first day, so the day count reads 1.
        assertEquals("加入叠叠社的第 1 天", profile.text(R.id.tv_join_days))
    }

    @Test
    fun dailyCheckInRaisesTheCountAndThePointsTheStandInGives() {
        val account = SignedInApp.newAccount()
        val profile = mineTab(SignedInApp.launchMain(account))
        // Waits until the nickname leaves "加载中...", so the button and count checked next come from
        // loaded data.
        assertTrue(waitUntil { profile.text(R.id.tv_nickname) != "加载中..." })
        assertEquals("签到", profile.text(R.id.btn_checkin))
        assertEquals("0", profile.text(R.id.tv_total_checkin))

        profile.findViewById<View>(R.id.btn_checkin).performClick()

        assertTrue(waitUntil { profile.text(R.id.tv_total_checkin) == "1" })
        val user = SignedInApp.server.user(account.phone)!!
        assertEquals("已签到", profile.text(R.id.btn_checkin))
        // The points shown must equal the server's cota after the check-in, and the check-in must
        // have given a positive amount.
        assertEquals(user["cota"], profile.text(R.id.tv_points))
        assertTrue(user["cota"]!!.toInt() > 0)
    }

    @Test
    fun aSecondCheckInTheSameDayIsRefusedAsTheStandInSays() {
        val account = SignedInApp.newAccount()
        val profile = mineTab(SignedInApp.launchMain(account))
        assertTrue(waitUntil { profile.text(R.id.btn_checkin) == "签到" && profile.text(R.id.tv_nickname) != "加载中..." })
        // This check-in comes after the tab showed "签到", so the tab still offers a check-in the
        // server already has.
        SignedInApp.checkInElsewhere(account) // on another device, after the tab was shown

        profile.findViewById<View>(R.id.btn_checkin).performClick()

        // Another request fetches the message the server gives to a repeated check-in, and the
        // last toast must equal it exactly.
        val refusal = SignedInApp.checkInElsewhere(account).getString("message") // what the stand-in says to it
        assertTrue(waitUntil { SignedInApp.toasts().lastOrNull() == refusal })
        assertEquals("签到", profile.text(R.id.btn_checkin))
        // Only one check-in counted: the button stays "签到" and checkin_number is 1.
        assertEquals("1", SignedInApp.server.user(account.phone)!!["checkin_number"])
    }

    @Test
    fun copyContactFeedbackAndShare() {
        val main = SignedInApp.launchMain()
        val profile = mineTab(main)
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // a mail app and an app to share with are installed
        val pm = shadowOf(main.packageManager)
        pm.addActivityIfNotPresent(ComponentName("mail.app", "mail.app.Compose"))
        pm.addIntentFilterForActivity(ComponentName("mail.app", "mail.app.Compose"),
            IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
        pm.addActivityIfNotPresent(ComponentName("chat.app", "chat.app.Share"))
        pm.addIntentFilterForActivity(ComponentName("chat.app", "chat.app.Share"),
            IntentFilter(Intent.ACTION_SEND, "text/plain").apply { addCategory(Intent.CATEGORY_DEFAULT) })

        profile.findViewById<View>(R.id.btn_copy_contact).performClick()
        assertEquals("123456789", clipboard.primaryClip!!.getItemAt(0).text.toString())

        profile.findViewById<View>(R.id.ll_submit_feedback).performClick()
        // The started intent carries the mail intent in EXTRA_INTENT, and only that inner intent's
        // data is compared.
        val mail = SignedInApp.startedFrom(main).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("mailto:contact@mail.example", mail.dataString)

        profile.findViewById<View>(R.id.ll_share).performClick()
        val share = SignedInApp.startedFrom(main).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The share text must contain the invite-code line built from the userId the repository
        // holds for the current user.
        val userId = com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton.getInstance(main).currentUser.value!!.userId
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("我的邀请码：$userId"))
    }
}
