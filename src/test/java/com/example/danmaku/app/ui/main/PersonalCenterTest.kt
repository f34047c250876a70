/*
 * Tests the personal centre screen, reached by tapping the avatar on the Mine tab of a signed-in
 * MainActivity. Each test makes a new account with SignedInApp and waits until the screen shows
 * the phone as bound. It then changes one thing and checks the screen and the server's user
 * record: avatar upload, nickname, QQ and WeChat binding, logout or account deletion. Activity
 * results and started intents are passed along by hand through Robolectric shadows, and
 * confirmation dialogs are accepted through their tv_confirm view.
 */
package com.example.danmaku.app.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.example.danmaku.AppLocationApplication
import com.example.danmaku.R
import com.example.danmaku.app.ui.login.AccountRun.Companion.installWeChat
import com.example.danmaku.app.ui.login.AccountRun.Companion.weChatReply
import com.example.danmaku.app.ui.login.LoginActivity
import com.example.danmaku.app.ui.main.SignedInApp.waitUntil
import com.example.danmaku.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.net.URI
import java.nio.file.Files
import kotlin.random.Random

/** The personal centre (PersonalCenterActivity), reached from the Mine tab's avatar. */
@RunWith(RobolectricTestRunner::class)
class PersonalCenterTest {

    private fun personalCenter(account: SignedInApp.Account): PersonalCenterActivity {
        val main = SignedInApp.launchMain(account)
        SignedInApp.mineTab(main).findViewById<View>(R.id.iv_avatar).performClick()
        val screen = SignedInApp.open<PersonalCenterActivity>(SignedInApp.startedFrom(main))
        // The phone status reading 已绑定 marks the account as loaded before a test acts on the
        // screen.
        assertTrue(waitUntil { screen.text(R.id.tv_phone_status) == "已绑定" })
        return screen
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Clicks confirm on the most recent dialog, which each caller has just caused to show.
     */
    private fun confirmDialog() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()

    @Test
    fun changesTheAvatarByUploadingThePickedImage() {
        val account = SignedInApp.newAccount()
        val screen = personalCenter(account)
        // 2048 bytes in a varying pattern (0, 31, 62, … wrapping as bytes), so the byte-for-byte
        // check on the upload means something.
        val image = ByteArray(2048) { (it * 31).toByte() }
        val picked = Uri.parse("content://media/external/images/media/42")
        // When the screen opens the picked URI, the content resolver answers with these bytes.
        shadowOf(screen.contentResolver).registerInputStream(picked, ByteArrayInputStream(image))

        screen.findViewById<View>(R.id.ll_avatar).performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The picker's result is delivered by hand, carrying the registered URI.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))

        assertTrue(waitUntil { "头像已更新" in SignedInApp.toasts() })
        val icon = SignedInApp.server.user(account.phone)!!["icon"]!!
        // The icon URL's path under the server's files directory for the assets host holds the
        // upload, which must equal the picked bytes.
        val stored = SignedInApp.server.filesDir().resolve("assets.example" + URI(icon).path)
        assertArrayEquals(image, Files.readAllBytes(stored))
    }

    @Test
    fun changesTheNickname() {
        val account = SignedInApp.newAccount()
        val screen = personalCenter(account)

        screen.findViewById<View>(R.id.ll_nickname).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_nickname_input).setText("新的昵称呀")
        dialog.findViewById<View>(R.id.tv_confirm).performClick()

        // The dialog closes once the change is accepted; then both the screen and the server must
        // show the new nickname.
        assertTrue(waitUntil { !dialog.isShowing })
        assertEquals("新的昵称呀", screen.text(R.id.tv_nickname))
        assertEquals("新的昵称呀", SignedInApp.server.user(account.phone)!!["nickname"])
    }

    @Test
    fun bindsQq() {
        val account = SignedInApp.newAccount()
        val screen = personalCenter(account)
        // The QQ user must belong to no account before it can be bound here.
        qqUserWithoutAccount(screen)

        screen.findViewById<View>(R.id.ll_qq).performClick()

        assertTrue(waitUntil { screen.text(R.id.tv_qq_status) == "已绑定" })
        assertNotNull(SignedInApp.server.user(account.phone)!!["qq_openid"])
    }

    @Test
    fun bindsWeChat() {
        val account = SignedInApp.newAccount()
        val screen = personalCenter(account)
        installWeChat(screen)

        screen.findViewById<View>(R.id.ll_wechat).performClick()
        val request = shadowOf(screen).nextStartedActivity
        assertEquals("com.tencent.mm", request.component!!.packageName)
        // The reply carries the state read back from the request the SDK sent to the WeChat
        // package.
        SignedInApp.open<WXEntryActivity>(weChatReply(screen, "wx-code-" + Random.nextLong(1L shl 40), SendAuth.Req(request.extras).state))

        assertTrue(waitUntil { screen.text(R.id.tv_wechat_status) == "已绑定" })
        assertNotNull(SignedInApp.server.user(account.phone)!!["wx_openid"])
    }

    @Test
    fun logsOut() {
        val account = SignedInApp.newAccount()
        val screen = personalCenter(account)

        screen.findViewById<View>(R.id.btn_logout).performClick()
        confirmDialog()

        assertEquals(LoginActivity::class.java.name, SignedInApp.startedFrom(screen).component?.className)
        // After logout the server's token count for the user is "0" and no TOKEN is saved.
        assertEquals("0", SignedInApp.server.user(account.phone)!!["tokens"])
        assertNull(screen.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).getString("TOKEN", null))
    }

    @Test
    fun deletesTheAccount() {
        val account = SignedInApp.newAccount()
        val screen = personalCenter(account)

        screen.findViewById<View>(R.id.btn_delete_account).performClick()
        confirmDialog()
        // Confirming the dialog starts DeleteAccountActivity, which is built from that intent.
        val deleting = SignedInApp.open<DeleteAccountActivity>(SignedInApp.startedFrom(screen))
        deleting.findViewById<View>(R.id.btn_confirm_delete).performClick()

        assertEquals(LoginActivity::class.java.name, SignedInApp.startedFrom(deleting).component?.className)
        // Deleting removes the user record at the server, and the screen returns to login with a
        // toast.
        assertNull(SignedInApp.server.user(account.phone))
        assertTrue("账号已注销" in SignedInApp.toasts())
    }

    /**
     * The QQ stand-in has one QQ user per process; another test may have made an account for it. That account
     * is removed here, so this QQ user is free to bind.
     */
    private fun qqUserWithoutAccount(activity: Activity) {
        var answer: JSONObject? = null
        // Logs in through the QQ SDK to get the QQ user's access token and openid.
        AppLocationApplication.mTencent.login(activity, "all", object : IUiListener {
            override fun onComplete(response: Any?) { answer = response as JSONObject }
            override fun onError(error: UiError) {}
            override fun onCancel() {}
            override fun onWarning(code: Int) {}
        })
        // The listener can answer after looper work; only onComplete sets the answer, so an error
        // or cancel fails this wait.
        assertTrue(waitUntil { answer != null })
        // The server's QQ login answers with that QQ user's account token under data.token.
        val login = SignedInApp.post("https://danmaku.example/api//qqchat/app_qq_login/",
            JSONObject().put("access_token", answer!!.getString("access_token")).put("openid", answer!!.getString("openid")).toString())
        // Deleting that account with its own token leaves the QQ user free to bind.
        SignedInApp.post("https://danmaku.example/api/auth/del_user/", "{}", login.getJSONObject("data").getString("token"))
    }
}
