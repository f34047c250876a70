/*
 * Tests the character management screen opened from the Square tab. It covers making and renaming
 * groups, enabling characters one at a time or all at once, editing a character in its dialog, and
 * replacing its avatar from the gallery. The helpers read groups by position and open a group when
 * asked. Rows are found by group and character name in the current view tree each time, never kept
 * across a reload. Stored effects are checked through RolePromptManager, ImageCache, the files
 * directory and sent broadcasts, not only through views.
 */
package com.example.danmaku.app.ui.danmaku

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.service.DanmakuService
import com.example.danmaku.app.ui.square.CharacterApp
import com.example.danmaku.app.ui.square.CharacterApp.idle
import com.example.danmaku.app.ui.square.CharacterApp.nextStarted
import com.example.danmaku.app.utils.ImageCache
import com.example.danmaku.app.utils.RolePromptManager
import java.io.ByteArrayInputStream
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** AiCharacterManageActivity, opened by the Square tab's "角色管理" card, and its edit dialog. */
@RunWith(RobolectricTestRunner::class)
class CharacterManageTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Names of the built-in characters in asset order, so builtIn[0] is the first one the default
     * group lists.
     */
    private val builtIn = JSONArray(app.assets.open("raw/character.json").bufferedReader().use { it.readText() })
        .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }

    private fun openManage(): AiCharacterManageActivity {
        val main = CharacterApp.startApp()
        CharacterApp.openSquare(main).findViewById<View>(R.id.card_manage).performClick()
        val intent = nextStarted(main)!!
        assertEquals(AiCharacterManageActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(AiCharacterManageActivity::class.java, intent).setup().get()
    }

    private fun groups(screen: Activity) = screen.findViewById<ViewGroup>(R.id.ll_groups_container)

    /**
     * Group names in the order the container shows them.
     */
    private fun groupNames(screen: Activity) = (0 until groups(screen).childCount)
        .map { groups(screen).getChildAt(it).findViewById<TextView>(R.id.tv_group_name).text.toString() }

    /** The rows of a group, expanded by a tap on its header. */
    private fun expand(screen: Activity, group: String): List<View> {
        val view = CharacterApp.group(groups(screen), group)
        val rows = view.findViewById<ViewGroup>(R.id.ll_characters_container)
        // The header is tapped only while the rows are hidden, so a group that is already open is
        // not tapped again.
        if (rows.visibility != View.VISIBLE) view.findViewById<View>(R.id.card_group_header).performClick()
        return (0 until rows.childCount).map { rows.getChildAt(it) }
    }

    /**
     * single() fails if the name is missing from the group or appears more than once.
     */
    private fun row(screen: Activity, group: String, name: String) =
        expand(screen, group).single { it.findViewById<TextView>(R.id.tv_character_name).text.toString() == name }

    /** Types [name] into the open group-name dialog and confirms it. */
    private fun answerGroupDialog(name: String) {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_group_name_input).setText(name)
        dialog.findViewById<View>(R.id.tv_confirm).performClick()
        // Idles the looper so the dialog's save and the list refresh finish before the caller
        // reads them.
        idle()
    }

    /**
     * The resource id an icon's drawable was created from, which tells which image is shown.
     */
    private fun icon(view: View, id: Int) = shadowOf(view.findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun makesAndRenamesGroupsThatAreKeptOnReopening() {
        val screen = openManage()
        screen.findViewById<View>(R.id.btn_new_group).performClick()
        answerGroupDialog("追番组")
        // The default group comes first and a new group is added after it.
        assertEquals(listOf("默认分组", "追番组"), groupNames(screen))

        CharacterApp.group(groups(screen), "追番组").findViewById<View>(R.id.iv_edit_group).performClick()
        answerGroupDialog("周末追番")
        assertEquals(listOf("默认分组", "周末追番"), groupNames(screen))

        // A second screen built without an intent has only stored data to go on, so this checks
        // the groups were saved.
        val again = Robolectric.buildActivity(AiCharacterManageActivity::class.java).setup().get()
        assertEquals(listOf("默认分组", "周末追番"), groupNames(again))
    }

    @Test
    fun enablesOneCharacterAndSelectsAll() {
        val screen = openManage()
        row(screen, "默认分组", builtIn[0]).findViewById<View>(R.id.iv_character_enable).performClick()
        assertEquals(setOf(builtIn[0]), RolePromptManager.getEnabledCharacters(app))
        // The row's toggle switches to the seton icon once the character is enabled.
        assertEquals(R.drawable.seton, icon(row(screen, "默认分组", builtIn[0]), R.id.iv_character_enable))

        screen.findViewById<View>(R.id.ll_select_all).performClick()
        assertEquals(builtIn.toSet(), RolePromptManager.getEnabledCharacters(app))
        // Select-all turns on every built-in character and shows the selected tick.
        assertEquals(R.drawable.tickselected, icon(screen.findViewById(R.id.ll_select_all), R.id.iv_select_all_tick))

        // a second tap clears them all; "启用" then turns every one on again
        screen.findViewById<View>(R.id.ll_select_all).performClick()
        assertEquals(emptySet<String>(), RolePromptManager.getEnabledCharacters(app))
        screen.findViewById<View>(R.id.btn_enable).performClick()
        assertEquals(builtIn.toSet(), RolePromptManager.getEnabledCharacters(app))
        // The toast counts the characters enabled, one per built-in name.
        assertEquals("已启用 ${builtIn.size} 个角色", CharacterApp.latestToast())
    }

    @Test
    fun editDialogSavesNameGenderIntroductionAndSetting() {
        // A custom character in the default group, enabled before the screen opens so the test can
        // check that enabling follows the rename.
        RolePromptManager.appendCustom(app, """[{"name":"星见","sex":"女","personality":"安静","gameName":"默认分组"}]""")
        RolePromptManager.setCharacterEnabled(app, "星见", true)
        val screen = openManage()
        row(screen, "默认分组", "星见").findViewById<View>(R.id.ll_character_content).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_character_name).setText("星见·改")
        dialog.findViewById<View>(R.id.ll_gender_male).performClick()
        dialog.findViewById<EditText>(R.id.et_basic_intro).setText("夜里看星星")
        dialog.findViewById<EditText>(R.id.et_character_setting).setText("话少，爱观星")
        // Closing the dialog is what saves the edits.
        dialog.findViewById<View>(R.id.iv_close).performClick()
        idle()

        val saved = JSONArray(RolePromptManager.getCustom(app)).getJSONObject(0)
        assertEquals("星见·改", saved.getString("name"))
        // The male option is stored as "男" in the sex field.
        assertEquals("男", saved.getString("sex"))
        // The basic intro goes into description and the setting into personality.
        assertEquals("夜里看星星", saved.getString("description"))
        assertEquals("话少，爱观星", saved.getString("personality"))
        assertTrue(RolePromptManager.isCharacterEnabled(app, "星见·改"))
        // The enabled flag moves to the new name and is cleared from the old one.
        assertFalse(RolePromptManager.isCharacterEnabled(app, "星见"))
        assertNotNull(row(screen, "默认分组", "星见·改"))
    }

    /** NATIVE, as the start runs: only there does a file URI decode (and close through java.io, which the argLine opens). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun avatarFromTheGalleryIsStoredTheCacheClearedAndTheOverlayTold() {
        // An image cached under this URL; after the avatar changes it is expected to be gone.
        val cached = "https://assets.example/characters/liyin.png"
        ImageCache.saveImage(cached, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        val screen = openManage()
        // Opens the edit dialog of the first built-in character.
        row(screen, "默认分组", builtIn[0]).findViewById<View>(R.id.ll_character_content).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.btn_edit_avatar).performClick()

        val pick = nextStarted(screen)!!
        assertEquals(Intent.ACTION_PICK, pick.action)
        // The avatar button asks for a picture from the gallery's images.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.data)
        val picture = CharacterApp.servePng("https://gallery.example/picked.png").readBytes()
        val uri = Uri.parse("content://media/external/images/media/7")
        // Once registered, opening this content URI returns the picture's bytes.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(picture))
        // The gallery's answer is delivered by hand, as Robolectric does not deliver it.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        assertEquals("头像已更新", CharacterApp.latestToast())

        val stored = File(RolePromptManager.getCustomAvatar(app, builtIn[0])!!)
        // The avatar is stored as avatars/<character name>.jpg in the app's files directory.
        assertEquals(File(screen.filesDir, "avatars/${builtIn[0]}.jpg"), stored)
        // The bytes are stored unchanged, so the .jpg file holds the PNG that was picked.
        assertArrayEquals(picture, stored.readBytes())
        assertFalse(ImageCache.hasImage(cached))
        // single() also checks that exactly one refresh broadcast was sent.
        val told = shadowOf(app).broadcastIntents.single { it.action == DanmakuService.ACTION_REFRESH_DANMAKU_AVATARS }
        // The broadcast is limited to the app's own package.
        assertEquals(app.packageName, told.`package`)
        assertEquals(builtIn[0], told.getStringExtra("character_id"))

        // closing the dialog saves it and reloads the list, whose row shows the picked picture
        dialog.findViewById<View>(R.id.iv_close).performClick()
        idle()
        assertEquals("角色信息已保存", CharacterApp.latestToast())
        val shown = (row(screen, "默认分组", builtIn[0]).findViewById<ImageView>(R.id.iv_character_avatar).drawable as BitmapDrawable).bitmap
        // Compares pixel (0, 0) of the decoded picture with pixel (0, 0) of the row's avatar.
        assertEquals(BitmapFactory.decodeByteArray(picture, 0, picture.size).getPixel(0, 0), shown.getPixel(0, 0))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun avatarPickedBeforeARenameStaysWithTheRenamedCharacter() {
        RolePromptManager.appendCustom(app, """[{"name":"星见","sex":"女","personality":"安静","gameName":"默认分组"}]""")
        val screen = openManage()
        row(screen, "默认分组", "星见").findViewById<View>(R.id.ll_character_content).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.btn_edit_avatar).performClick()
        val picture = CharacterApp.servePng("https://gallery.example/renamed.png").readBytes()
        val uri = Uri.parse("content://media/external/images/media/8")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(picture))
        // The picture is picked while the character still has its old name; the rename comes after
        // it.
        shadowOf(screen).receiveResult(nextStarted(screen)!!, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        dialog.findViewById<EditText>(R.id.et_character_name).setText("星见·改")
        dialog.findViewById<View>(R.id.iv_close).performClick()
        idle()

        // After the rename, the row under the new name still shows the picked picture.
        val shown = (row(screen, "默认分组", "星见·改").findViewById<ImageView>(R.id.iv_character_avatar).drawable as BitmapDrawable).bitmap
        assertEquals(BitmapFactory.decodeByteArray(picture, 0, picture.size).getPixel(0, 0), shown.getPixel(0, 0))
    }
}
