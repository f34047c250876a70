/*
 * Tests the character-generation screens under Robolectric: CreateAiCharacterActivity reached from
 * the Square tab, ConfirmAiCharacterActivity given generated JSON in its intent, and
 * AiDanmakuActivity. Each result is checked in two places: on screen, and in what
 * RolePromptManager stored, read back through custom(). When one screen starts another, the test
 * builds the second from the intent nextStarted returns, and it hands a picked result back with
 * receiveResult. Each handoff between activities therefore happens in the order the test performs
 * it.
 */
package com.example.danmaku.app.ui.danmaku

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.danmaku.R
import com.example.danmaku.app.ui.square.CharacterApp
import com.example.danmaku.app.ui.square.CharacterApp.idle
import com.example.danmaku.app.ui.square.CharacterApp.nextStarted
import com.example.danmaku.app.ui.square.CharacterApp.rows
import com.example.danmaku.app.ui.square.CharacterApp.text
import com.example.danmaku.app.utils.RolePromptManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Generating characters with the model stand-in, and the screens that save what was generated. */
@RunWith(RobolectricTestRunner::class)
class CharacterGenerationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The request log line for a successful call to the chat completions endpoint; the tests look
     * for it only among requests made after a recorded count.
     */
    private val ark = "POST ark.cn-beijing.volces.com/api/v3/chat/completions 200"

    /**
     * All stored custom characters as JSON objects; when nothing is stored, null reads as "[]" and
     * gives an empty list.
     */
    private fun custom(): List<JSONObject> = JSONArray(RolePromptManager.getCustom(app) ?: "[]").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** CreateAiCharacterActivity as the Square tab's "生成AI角色" card opens it. */
    private fun openCreate(): CreateAiCharacterActivity {
        val main = CharacterApp.startApp()
        CharacterApp.openSquare(main).findViewById<View>(R.id.card_generate).performClick()
        val intent = nextStarted(main)!!
        assertEquals(CreateAiCharacterActivity::class.java.name, intent.component!!.className)
        // setup runs the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(CreateAiCharacterActivity::class.java, intent).setup().get()
    }

    @Test
    fun generatesCharactersFromKeywordsAndAddsOneToThePickedGroup() {
        // The group exists beforehand so the group picker can list it.
        RolePromptManager.saveCustomGroup(app, "我的分组")
        val create = openCreate()
        // Only requests after this count belong to this generation.
        val before = CharacterApp.server.requests().size
        create.findViewById<EditText>(R.id.et_character_input).setText("火影忍者")
        create.findViewById<View>(R.id.btn_quick_generate).performClick()
        val list = create.findViewById<RecyclerView>(R.id.rv_character_list)
        assertTrue("生成超时", CharacterApp.waitFor { list.visibility == View.VISIBLE })
        assertTrue(CharacterApp.server.requests().drop(before).contains(ark))
        val names = rows(list).map { text(it, R.id.tv_name) }
        // The keyword yields three names, each the keyword with an index after a dot.
        assertEquals(listOf("火影忍者·1", "火影忍者·2", "火影忍者·3"), names)

        // pick the group in SelectGroupActivity
        create.findViewById<View>(R.id.ll_group_selector).performClick()
        // SelectGroupActivity is built from the intent the selector started; tapping a group
        // header sets a result and finishes it.
        val pick = nextStarted(create)!!
        val select = Robolectric.buildActivity(SelectGroupActivity::class.java, pick).setup().get()
        CharacterApp.group(select.findViewById(R.id.ll_groups_container), "我的分组").findViewById<View>(R.id.card_group_header).performClick()
        assertTrue(select.isFinishing)
        // Robolectric does not return a result to its caller by itself, so the test passes the
        // picker's code and intent to the create screen.
        shadowOf(create).receiveResult(pick, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        // Idles the main looper so the work posted when the result arrived runs before the label
        // is read.
        idle()
        assertEquals("我的分组", create.findViewById<TextView>(R.id.tv_group_name).text.toString())

        val first = rows(list).first()
        // Once a group is picked, each generated row's tag shows it with a leading "#".
        assertEquals("#我的分组", text(first, R.id.tv_tag))
        first.findViewById<View>(R.id.btn_add).performClick()
        assertEquals("已添加", text(first, R.id.btn_add))
        // single() also checks that only the tapped character was saved.
        val saved = custom().single()
        assertEquals("火影忍者·1", saved.getString("name"))
        // The picked group is stored in the gameName field.
        assertEquals("我的分组", saved.getString("gameName"))
        assertTrue(RolePromptManager.isCharacterEnabled(app, "火影忍者·1"))
        // Adding a character enables it alone; the other generated characters stay off.
        assertFalse(RolePromptManager.isCharacterEnabled(app, "火影忍者·2"))
    }

    @Test
    fun refusesAnEmptyKeywordField() {
        val create = openCreate()
        val before = CharacterApp.server.requests().size
        // Input of only spaces counts as empty.
        create.findViewById<EditText>(R.id.et_character_input).setText("   ")
        create.findViewById<View>(R.id.btn_quick_generate).performClick()
        idle()
        assertEquals("请输入角色关键词", CharacterApp.latestToast())
        // The generating indicator never appears for refused input.
        assertEquals(View.GONE, create.findViewById<View>(R.id.btn_generating).visibility)
        // No request went to the completions endpoint.
        assertFalse(CharacterApp.server.requests().drop(before).any { it.contains("ark.cn-beijing.volces.com") })
    }

    @Test
    fun confirmSavesTheGeneratedCharactersAndCharacterCreatedShowsThem() {
        // Two characters, handed over as the confirm screen would receive them after generation.
        val generated = """[{"name":"后藤·甲","personality":"社恐"},{"name":"后藤·乙","personality":"吉他"}]"""
        val confirm = Robolectric.buildActivity(ConfirmAiCharacterActivity::class.java,
            Intent(app, ConfirmAiCharacterActivity::class.java).putExtra("keywords", "孤独摇滚").putExtra("generated_content", generated)).setup().get()
        assertEquals(2, rows(confirm.findViewById(R.id.rv_generated_characters)).size)

        confirm.findViewById<View>(R.id.btn_confirm).performClick()
        // Every character saved on confirm gets the keywords as its gameName, in the order given.
        assertEquals(listOf("后藤·甲" to "孤独摇滚", "后藤·乙" to "孤独摇滚"), custom().map { it.getString("name") to it.getString("gameName") })
        val next = nextStarted(confirm)!!
        val created = Robolectric.buildActivity(CharacterCreatedActivity::class.java, next).setup().get()
        assertEquals("孤独摇滚", created.findViewById<TextView>(R.id.tv_character_name).text.toString())
        // The created screen titles itself with the keywords and counts the characters that were
        // selected.
        assertEquals("已选择 2 个角色", created.findViewById<TextView>(R.id.tv_character_type).text.toString())
    }

    @Test
    fun aiDanmakuGeneratesWithTheModelStandInAndSavesTheCharacters() {
        // Referenced so that CharacterApp.server is set up before the screen is built and sends
        // its request.
        CharacterApp.server
        val screen = Robolectric.buildActivity(AiDanmakuActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.et_ai_character).setText("海贼王")
        screen.findViewById<View>(R.id.btn_generate_ai).performClick()
        // The screen finishes once generation has saved its characters.
        assertTrue("生成超时", CharacterApp.waitFor { screen.isFinishing })
        assertEquals(listOf("海贼王·1", "海贼王·2", "海贼王·3"), RolePromptManager.getCustomNames(app))
        assertEquals("AI角色生成成功！已保存3个角色", CharacterApp.latestToast())
    }
}
