/*
 * Drives the Square tab through CharacterApp. Each test logs in, starts at the splash screen and
 * opens the tab, then reads the RecyclerView rows only after forcing a layout. The first test
 * serves a PNG for every asset image URL before start-up. It compares row names with the asset
 * JSON for the default list and for one tag, and checks the request log for the first avatar. The
 * second test sets favourite and add on one row and reopens the tab to see that state kept. It
 * then removes the character through the confirm dialog.
 */
package com.example.danmaku.app.ui.square

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.danmaku.R
import com.example.danmaku.app.ui.square.CharacterApp.findText
import com.example.danmaku.app.ui.square.CharacterApp.idle
import com.example.danmaku.app.ui.square.CharacterApp.openSquare
import com.example.danmaku.app.ui.square.CharacterApp.rows
import com.example.danmaku.app.ui.square.CharacterApp.text
import com.example.danmaku.app.utils.RolePromptManager
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Square tab of the main screen, reached from the app's start with a kept login. */
@RunWith(RobolectricTestRunner::class)
class CharacterSquareTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * getJSONObject and getString throw on a missing entry or name, so a broken asset fails the
     * test instead of being skipped; the asset's order is kept for the list comparison.
     */
    private fun names(file: String): List<String> {
        val arr = JSONArray(app.assets.open("raw/$file.json").bufferedReader().use { it.readText() })
        return (0 until arr.length()).map { arr.getJSONObject(it).getString("name") }
    }

    /**
     * single() fails when the label is missing or appears twice in tag_container; idle() lets the
     * click's posted work run before any rows are read.
     */
    private fun tag(square: View, text: String) = findText(square.findViewById(R.id.tag_container), text).single().performClick().also { idle() }

    private fun list(square: View) = square.findViewById<RecyclerView>(R.id.rv_characters)

    @Test
    fun showsBuiltInAndSeriesCharactersWithImagesFromTheStandIn() {
        // Must run before startApp so the files exist once the list starts loading avatars.
        CharacterApp.serveCharacterImages(app)
        val square = openSquare(CharacterApp.startApp())

        // "发现" first: the built-in characters of raw/character.json
        assertEquals(names("character"), rows(list(square)).map { text(it, R.id.tv_name) })

        tag(square, "🔥火影忍者")
        val rows = rows(list(square))
        assertEquals(names("huoyinrenzhe"), rows.map { text(it, R.id.tv_name) })
        val avatar = rows.first().findViewById<ImageView>(R.id.iv_avatar)
        // Runs the looper until the avatar gets a drawable, up to waitFor's default 20 000 ms; the
        // message shows only on timeout.
        assertTrue("头像未加载", CharacterApp.waitFor { avatar.drawable != null })
        // The request log is the failure message, so a miss shows what was fetched; each entry
        // reads method, host plus path, status.
        assertTrue(CharacterApp.server.requests().toString(), CharacterApp.server.requests().contains("GET assets.example/characters/naruto.png 200"))
    }

    @Test
    fun favouriteAndAddAreKeptAcrossARestartAndRemoveDisables() {
        val main = CharacterApp.startApp()
        var square = openSquare(main)
        tag(square, "🔥火影忍者")
        // The name is read from the row rather than written out, so the checks follow whatever the
        // asset lists first.
        val naruto = rows(list(square)).first()
        val name = text(naruto, R.id.tv_name)
        naruto.findViewById<View>(R.id.iv_favorite).performClick()
        naruto.findViewById<View>(R.id.btn_add).performClick()
        assertTrue(RolePromptManager.isCharacterFavorite(app, name))
        assertTrue(RolePromptManager.isCharacterEnabled(app, name))

        // leave the tab and come back: a new screen reads what was kept
        main.findViewById<View>(R.id.tab_home).performClick()
        idle()
        // openSquare returns a new fragment view, so square must be reassigned; rows of the old
        // view would be stale.
        square = openSquare(main)
        tag(square, "收藏")
        // single() also asserts that exactly one character is in the favourites.
        val favourite = rows(list(square)).single()
        assertEquals(name, text(favourite, R.id.tv_name))
        // createdFromResId tells which drawable resource the heart was set from.
        assertEquals(R.drawable.likinglighting, shadowOf(favourite.findViewById<ImageView>(R.id.iv_favorite).drawable).createdFromResId)
        assertEquals("已添加", text(favourite, R.id.btn_add))

        // "已添加" asks before it removes the character from the group
        favourite.findViewById<View>(R.id.btn_add).performClick()
        // The latest dialog is the confirmation opened by the click above.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_confirm).performClick()
        idle()
        assertFalse(RolePromptManager.isCharacterEnabled(app, name))
        // The row stays under 收藏 because removal only clears enabled, so single() still holds.
        assertEquals("添加", text(rows(list(square)).single(), R.id.btn_add))
    }
}
