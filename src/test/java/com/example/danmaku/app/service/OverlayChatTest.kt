/*
 * Tests the overlay's sidebar through OverlayRun, whose waitUntil drives the main looper and
 * records each danmaku text shown in run.shown. The tests check four things. The sidebar's balance
 * equals the account's cota on the server. Sent text flies as the user's danmaku, and the enabled
 * characters' streamed replies follow with their avatars. Sensitive words are marked while typing
 * and masked in what is shown and uploaded. Every streamed reply gets its own empty placeholder
 * danmaku. Server-side effects are read from the request log and from the bullet list the server
 * returns.
 */
package com.example.danmaku.app.service

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.example.danmaku.R
import com.example.danmaku.app.ui.main.SignedInApp
import com.example.danmaku.app.utils.SensitiveWordManager
import java.awt.image.BufferedImage
import java.nio.file.Files
import javax.imageio.ImageIO
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Typing in the overlay's sidebar: the user's danmaku, the characters' streamed replies, uploads and filtering. */
@RunWith(RobolectricTestRunner::class)
class OverlayChatTest {
    private val run = OverlayRun()

    /**
     * Stops the overlay after every test, even a failed one.
     */
    @After
    fun stop() = run.stopOverlay()

    private fun openSidebar(): EditText {
        // The broadcast is limited to the app's package. The sidebar counts as open once an
        // overlay window holds input_text.
        run.app.sendBroadcast(Intent(DanmakuService.ACTION_SHOW_FLOATING_SIDEBAR).setPackage(run.app.packageName))
        run.waitUntil { run.window<EditText>(R.id.input_text) != null }
        return run.window(R.id.input_text)!!
    }

    private fun send(input: EditText, text: String) {
        input.setText(text)
        // The send button is looked up only among the overlay's windows.
        run.window<View>(R.id.send_button)!!.performClick()
    }

    private fun uploadedBullets(): List<String> {
        // Reads the bullets straight from the server, independent of the app's local danmaku
        // files.
        val body = OkHttpClient().newCall(Request.Builder().url("https://api-host.example/api/bullet/get_bullets").build())
            .execute().use { it.body!!.string() }
        val bullets = JSONArray(body)
        return (0 until bullets.length()).map { bullets.getJSONObject(it).getString("message") }
    }

    @Test
    fun sidebarShowsThePointsOfTheSignedInAccount() {
        val account = SignedInApp.newAccount()
        SignedInApp.checkInElsewhere(account) // points and the month's check-ins now differ
        SignedInApp.launchMain(account)
        run.startOverlay()
        // The server's stored cota, compared as text with what the sidebar shows.
        val points = run.server.user(account.phone)!!["cota"]
        // The sidebar is reopened on each check, so a balance that loads later is still seen.
        assertTrue(run.waitUntil {
            openSidebar()
            run.window<TextView>(R.id.balance_text)!!.text.toString() == points
        })
    }

    @Test
    @Config(qualifiers = "w390dp-h844dp-xhdpi")
    fun sentTextShowsAsUserDanmakuAndTheCharactersReplyByNameWithAvatars() {
        run.signIn()
        // Writing the PNG into the server's files directory under the host's path lets the file
        // host serve it as the character's avatar.
        val avatar = run.server.filesDir().resolve("assets.example/characters/liyin.png")
        Files.createDirectories(avatar.parent)
        ImageIO.write(BufferedImage(48, 40, BufferedImage.TYPE_INT_RGB), "png", avatar.toFile())
        // The request count before the test acts, so requestsSince(from) sees only the calls that
        // follow.
        val from = run.server.requests().size
        run.enableCharacters("黎隐", "千雉")
        run.startOverlay()
        val input = openSidebar()
        // the sidebar opens at its layout's width: the input box has room to type in
        assertTrue("输入框宽度 ${input.width}", run.waitUntil { input.width > 100 * input.resources.displayMetrics.density })

        send(input, "今晚一起看流星雨吧")

        // 黎隐's avatar, served by the file host, beside its danmaku (not the default one)
        var avatarShown = false
        // avatarShown accumulates across iterations because a danmaku may fly off before the other
        // conditions hold. The wait ends once the user's text and both characters' replies have
        // been shown.
        assertTrue("用户弹幕与角色回复: ${run.shown}", run.waitUntil {
            avatarShown = avatarShown || run.danmakuViews().any {
                val avatar = run.avatarOf(it).drawable
                // A BitmapDrawable not created from the default characteravator resource means the
                // downloaded avatar was used.
                run.textOf(it).startsWith("【黎隐｜") && avatar is BitmapDrawable && shadowOf(avatar).createdFromResId != R.drawable.characteravator
            }
            "今晚一起看流星雨吧" in run.shown && run.shown.any { it.startsWith("【黎隐｜") } && run.shown.any { it.startsWith("【千雉｜") }
        })
        assertTrue("头像", avatarShown)
        // every danmaku leaves the screen with its text: none crosses it as an avatar alone
        val container = run.service.danmakuView
        // onScreen is the previous snapshot of each child and its text. A child that is gone now
        // and had empty text counts as an avatar-only danmaku leaving.
        var onScreen = emptyMap<View, String>()
        var leftEmpty = 0
        // Allows 60 s, since every danmaku has to cross the screen and leave.
        assertTrue("弹幕都已飞出", run.waitUntil(60_000) {
            val now = (0 until container.childCount).map { container.getChildAt(it) }.associateWith { run.textOf(it) }
            leftEmpty += onScreen.count { (view, text) -> view !in now && text.isEmpty() }
            onScreen = now
            now.isEmpty()
        })
        assertEquals("只有头像的弹幕飞出", 0, leftEmpty)
        // The file host must have served the avatar with status 200.
        assertTrue(run.requestsSince(from).toString(), run.requestsSince(from).any { it.startsWith("GET assets.example/characters/liyin.png 200") })

        assertTrue("上传与埋点: ${run.requestsSince(from)}", run.waitUntil {
            val calls = run.requestsSince(from)
            // Expects at least three bullet uploads, matching the user's danmaku and the two
            // replies, and exactly two point-log posts. The regex accepts any host and an optional
            // trailing slash.
            calls.count { it.startsWith("POST api-host.example/api/bullet/add_bullet 200") } >= 3 &&
                calls.count { it.matches(Regex("POST \\S+/auth/add_point_log/? 200")) } == 2
        })
        val bullets = uploadedBullets()
        assertTrue(bullets.toString(), "今晚一起看流星雨吧" in bullets && bullets.any { it.startsWith("【黎隐｜") })
    }

    @Test
    fun sensitiveWordsAreMarkedWhileTypingAndMaskedInTheSentDanmaku() {
        run.startOverlay()
        val input = openSidebar()
        // Typing before the word list has loaded could leave the input unmarked.
        assertTrue("词库加载", run.waitUntil { SensitiveWordManager.getInstance().isLoaded() })
        // Compares constant states, since each getDrawable call may return a new Drawable that
        // shares the same state.
        val marked = ContextCompat.getDrawable(run.service, R.drawable.edittext_sensitive_word_background)!!.constantState

        input.setText("你真是个傻逼")
        assertTrue("输入框标红", run.waitUntil { input.background?.constantState == marked })
        run.window<View>(R.id.send_button)!!.performClick()

        assertTrue(run.shown.toString(), run.waitUntil { "你真是个**" in run.shown })
        assertTrue(run.waitUntil { "你真是个**" in uploadedBullets() })
        // Neither the shown danmaku nor the uploaded bullets may contain the unmasked word.
        assertEquals(emptyList<String>(), run.shown.filter { it.contains("傻逼") } + uploadedBullets().filter { it.contains("傻逼") })
    }

    @Test
    fun everyStreamedReplyGetsItsOwnPlaceholderDanmaku() {
        val service = run.startOverlay()
        val container = service.danmakuView
        // the placeholders sendTextDanmaku streams each reply into: empty until the text arrives
        repeat(2) { service.addDanmakuToActiveContainer(service.dataManager!!.newTemporaryDanmaku("", "", "")) }
        // Counts container children directly, because danmakuViews leaves out danmaku with empty
        // text.
        assertTrue("两条占位弹幕都显示", run.waitUntil(5_000) {
            (0 until container.childCount).count { run.textOf(container.getChildAt(it)).isEmpty() } == 2
        })
    }
}
