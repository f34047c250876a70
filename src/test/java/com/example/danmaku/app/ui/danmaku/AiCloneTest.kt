/*
 * Drives the AI clone feature through Robolectric with fresh accounts from SignedInApp. Most tests
 * start at personalCenter, which waits for the clone lookup so the clone row has been filled
 * before it is read. cloneOf saves a clone through the API directly, so a test can start with a
 * clone already made or with another user's share code. Screens do not launch each other here:
 * each test takes the intent a screen started, via SignedInApp.startedFrom, and opens it itself
 * with SignedInApp.open.
 */
package com.example.danmaku.app.ui.danmaku

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.danmaku.R
import com.example.danmaku.app.ui.main.PersonalCenterActivity
import com.example.danmaku.app.ui.main.SignedInApp
import com.example.danmaku.app.ui.main.SignedInApp.waitUntil
import com.example.danmaku.app.utils.RolePromptManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The AI clone: made by chatting, shared by its code, and another user's clone added by theirs. */
@RunWith(RobolectricTestRunner::class)
class AiCloneTest {

    /**
     * Reaches the personal center as a user does, by tapping the avatar on the Mine tab, and
     * returns only after the screen has asked for the clone.
     */
    private fun personalCenter(account: SignedInApp.Account): PersonalCenterActivity {
        val main = SignedInApp.launchMain(account)
        SignedInApp.mineTab(main).findViewById<View>(R.id.iv_avatar).performClick()
        // Counts the clone lookups SignedInApp.server has seen; comparing against the count taken
        // before opening picks out this screen's own request from any earlier ones.
        fun cloneCalls() = SignedInApp.server.requests().count { "/auth/get_user_aiclone/" in it }
        val before = cloneCalls()
        val screen = SignedInApp.open<PersonalCenterActivity>(SignedInApp.startedFrom(main))
        // Fails the test if the screen never asks for the clone.
        assertTrue(waitUntil { cloneCalls() > before })
        // The condition never holds, so this spends the whole 300 ms timeout.
        waitUntil(300) { false } // its answer reaches the clone row
        return screen
    }

    /** A clone made at the stand-in for [account], as that user's own app saves it; its share code. */
    private fun cloneOf(account: SignedInApp.Account, name: String): String {
        // Saves a clone under the account's token; the intro is built from the name, so each clone
        // gets its own text.
        SignedInApp.post("https://danmaku.example/api/auth/upsert_user_aiclone/", JSONObject().put("clone_name", name).put("intro", "$name 爱说冷笑话").toString(), account.token)
        // Reads the clone back with the same token to learn the share code that was given to it.
        return SignedInApp.post("https://danmaku.example/api/auth/get_user_aiclone/", "{}", account.token).getJSONObject("data").getString("share_code")
    }

    /**
     * Opens the add-another-clone dialog, types the code into its input and confirms; the caller
     * then checks what the screen did with it.
     */
    private fun enterShareCode(screen: PersonalCenterActivity, code: String) {
        screen.findViewById<View>(R.id.ll_add_other_clone).performClick()
        // The latest dialog is the one the click just opened.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_nickname_input).setText(code)
        dialog.findViewById<View>(R.id.tv_confirm).performClick()
    }

    @Test
    fun withNoCloneTheWelcomeDialogLeadsToTheChat() {
        val screen = personalCenter(SignedInApp.newAccount())
        // A new account has no clone, so the row offers to create one.
        assertEquals("去创建", screen.findViewById<TextView>(R.id.tv_ai_clone_row).text.toString())

        screen.findViewById<View>(R.id.ll_ai_clone).performClick()
        // The start button in the welcome dialog is what launches the chat.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_start_chat).performClick()

        assertEquals(AiCloneChatActivity::class.java.name, SignedInApp.startedFrom(screen).component?.className)
    }

    @Test
    fun chattingThenGeneratingSavesTheCloneAndShowsTheStandInsShareCode() {
        val account = SignedInApp.newAccount()
        // The chat is built from an intent whose context is the personal center, after that
        // screen's clone lookup is done.
        val chat = SignedInApp.open<AiCloneChatActivity>(Intent(personalCenter(account), AiCloneChatActivity::class.java))
        val list = chat.findViewById<RecyclerView>(R.id.rv_messages)
        for ((turn, words) in listOf("笑死，又卷", "打游戏输了就再来一把").withIndex()) {
            chat.findViewById<EditText>(R.id.et_input).setText(words)
            chat.findViewById<View>(R.id.btn_send).performClick()
            // Turn 0 waits for 3 items and turn 1 for 5: each send adds the user's message and one
            // reply, which leaves one message in the list before the first send.
            assertTrue(waitUntil { list.adapter!!.itemCount == 3 + 2 * turn })
        }
        val generate = chat.findViewById<View>(R.id.btn_generate_clone)
        // After the two exchanges the generate button is visible.
        assertEquals(View.VISIBLE, generate.visibility)

        generate.performClick()

        val result = SignedInApp.startedFrom(chat)
        // The clone that generating saved, read back from the server, is compared with the extras
        // given to the result screen.
        val clone = SignedInApp.post("https://danmaku.example/api/auth/get_user_aiclone/", "{}", account.token).getJSONObject("data")
        assertEquals(AiCloneResultActivity::class.java.name, result.component?.className)
        assertEquals(clone.getString("share_code"), result.getStringExtra("share_code"))
        assertEquals(clone.getString("clone_name"), result.getStringExtra("clone_name"))
        // The intro comes from the chat, so it only has to be non-blank.
        assertTrue(clone.getString("intro").isNotBlank())
        val shown = SignedInApp.open<AiCloneResultActivity>(result)
        assertEquals(clone.getString("clone_name"), shown.findViewById<TextView>(R.id.tv_result_name).text.toString())
    }

    @Test
    fun theShareScreenCopiesTheCodeAndSharesTheCardAsAnImage() {
        val account = SignedInApp.newAccount()
        // The clone exists before the personal center opens, so the row shows its name instead of
        // the create prompt.
        val code = cloneOf(account, "阿星的分身")
        val screen = personalCenter(account)
        assertEquals("阿星的分身", screen.findViewById<TextView>(R.id.tv_ai_clone_row).text.toString())
        screen.findViewById<View>(R.id.ll_ai_clone).performClick()
        val result = SignedInApp.open<AiCloneResultActivity>(SignedInApp.startedFrom(screen))
        // Result screen, then share screen, each opened from the intent the one before it started.
        result.findViewById<View>(R.id.btn_generate_share_code).performClick()
        val share = SignedInApp.open<AiCloneShareActivity>(SignedInApp.startedFrom(result))
        assertEquals(code, share.findViewById<TextView>(R.id.tv_share_code).text.toString())

        share.findViewById<View>(R.id.btn_copy_code).performClick()
        val clipboard = share.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())

        share.findViewById<View>(R.id.btn_send_to_friend).performClick()
        // The send button starts a chooser; the intent it wraps travels in EXTRA_INTENT.
        val sent = SignedInApp.startedFrom(share).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/jpeg", sent.type)
        val image = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The image is served through the app's FileProvider authority, not as a raw file path.
        assertEquals("com.example.danmaku.fileprovider", image.authority)
        // the provider tells the receiving app the image's name and size (opening it needs a file descriptor,
        // which Robolectric cannot make here); the file is the JPEG the card was drawn into
        val (name, size) = share.contentResolver.query(image, null, null, null, null)!!.use {
            // A single row is expected; DISPLAY_NAME and SIZE are the columns the provider
            // answers.
            it.moveToFirst()
            it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) to it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE))
        }
        // The test expects the shared file under share/ in the cache directory, with the name the
        // provider reported.
        val bytes = java.io.File(share.cacheDir, "share/$name").readBytes()
        // The size the provider reports has to match the bytes on disk.
        assertEquals(size, bytes.size.toLong())
        // Every JPEG file starts with the bytes FF D8, its start-of-image marker.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), bytes.take(2))
    }

    @Test
    fun anotherUsersShareCodeOpensTheirCloneInTheGiftBox() {
        // The friend's clone is made under one new account, and a second new account enters its
        // code.
        val friendsCode = cloneOf(SignedInApp.newAccount(), "小林的分身")
        val screen = personalCenter(SignedInApp.newAccount())

        enterShareCode(screen, friendsCode)

        val giftBox = SignedInApp.open<GiftBoxCloneActivity>(SignedInApp.startedFrom(screen))
        assertEquals("小林的分身", giftBox.findViewById<TextView>(R.id.tv_clone_name).text.toString())
        // Adding the clone also registers its name among the custom characters.
        assertTrue("小林的分身" in RolePromptManager.getCustomNames(giftBox))
        giftBox.findViewById<View>(R.id.gift_box_container).performClick()
        // The condition never holds, so this waits out the full 2,000 ms while the box opens.
        waitUntil(2_000) { false }
        // the opened box shows the clone and the confirm button
        assertTrue(listOf(R.id.gift_content, R.id.btn_confirm).all { giftBox.findViewById<View>(it).let { v -> v.isShown && v.alpha == 1f } })
        giftBox.findViewById<View>(R.id.btn_confirm).performClick()
        // Confirming closes the gift box screen.
        assertTrue(giftBox.isFinishing)
    }

    @Test
    fun aWrongShareCodeIsRefused() {
        val screen = personalCenter(SignedInApp.newAccount())

        // No clone was ever given this code.
        enterShareCode(screen, "NOSUCH99")

        assertTrue(waitUntil { SignedInApp.toasts().lastOrNull() == "分享码无效" })
        // A refused code starts no screen.
        assertEquals(null, org.robolectric.Shadows.shadowOf(screen).nextStartedActivity)
    }
}
