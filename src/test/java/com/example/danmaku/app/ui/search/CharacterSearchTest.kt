/*
 * Tests the SearchFragment reached from the main screen's Square and Home tabs, using
 * CharacterApp's helpers to start the app, run the looper and read list rows. A query is typed
 * into the search field, and the results list is read only while it is visible, so an empty list
 * stands for the no-results state. The second test checks that history entries survive closing and
 * reopening search.
 */
package com.example.danmaku.app.ui.search

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.example.danmaku.R
import com.example.danmaku.app.ui.main.MainActivity
import com.example.danmaku.app.ui.square.CharacterApp
import com.example.danmaku.app.ui.square.CharacterApp.findText
import com.example.danmaku.app.ui.square.CharacterApp.idle
import com.example.danmaku.app.ui.square.CharacterApp.rows
import com.example.danmaku.app.ui.square.CharacterApp.text
import com.example.danmaku.app.utils.RolePromptManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Search, opened from the Square tab and from the Home tab of the main screen. */
@RunWith(RobolectricTestRunner::class)
class CharacterSearchTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Clicks the tab's search icon, runs the looper, and requires SearchFragment to be in the
     * container before returning its view.
     */
    private fun openSearch(main: MainActivity, from: View): View {
        from.findViewById<View>(R.id.iv_search).performClick()
        idle()
        val fragment = main.supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue(fragment is SearchFragment)
        return fragment!!.requireView()
    }

    private fun search(screen: View, query: String): List<String> {
        screen.findViewById<EditText>(R.id.et_search).setText(query)
        idle()
        val results = screen.findViewById<RecyclerView>(R.id.rv_search_results)
        // A hidden results list counts as no matches, which is why the no-match case below also
        // checks the no-results view.
        return if (results.visibility == View.VISIBLE) rows(results).map { text(it, R.id.tv_name) } else emptyList()
    }

    @Test
    fun findsBuiltInSeriesAndCustomCharactersByNameFromTheSquareTab() {
        // Appended before the app starts, so search can find this custom character alongside the
        // built-in files.
        RolePromptManager.appendCustom(app, """[{"name":"星见·原创","personality":"安静","gameName":"默认分组"}]""")
        val main = CharacterApp.startApp()
        val screen = openSearch(main, CharacterApp.openSquare(main))

        assertEquals(listOf("黎隐"), search(screen, "黎隐"))            // raw/character.json
        assertEquals(listOf("灶门炭治郎"), search(screen, "炭治郎"))     // raw/guimie.json
        assertEquals(listOf("星见·原创"), search(screen, "星见"))        // a custom character

        assertEquals(emptyList<String>(), search(screen, "不存在的角色"))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ll_no_results).visibility)
    }

    @Test
    fun keepsTheSearchHistoryAcrossOpeningsFromTheHomeTab() {
        val main = CharacterApp.startApp()
        val home = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()
        var screen = openSearch(main, home)
        // Both queries are typed in the same session, one after the other.
        search(screen, "路")
        search(screen, "路飞")
        screen.findViewById<View>(R.id.tv_cancel).performClick()
        idle()

        // Reopened from whichever fragment is in the container after cancel.
        screen = openSearch(main, main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView())
        assertEquals(1, findText(screen.findViewById(R.id.ll_history), "路飞").size)
        assertEquals(0, findText(screen.findViewById(R.id.ll_history), "路").size)    // typed on the way to 路飞
    }
}
