/*
 * Checks that danmaku style changes made in three places reach the running overlay: the Settings
 * tab, CustomDanmakuActivity, and the overlay's own style dialog. Each test starts the overlay,
 * moves sliders and presses buttons through OverlayRun, and then reads the result back from
 * DanmakuStyleManager. A real danmaku is then sent from the sidebar to check that its TextView and
 * alpha match that config. The position slider is checked through the window's y, compared with
 * windowY. Sliders map linearly: font size is 10 + p × 14, speed is 0.5 + p × 1.5, and alpha is
 * 0.2 + p × 0.8, where p is progress divided by 100.
 */
package com.example.danmaku.app.service

import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.ui.danmaku.CustomDanmakuActivity
import com.example.danmaku.app.ui.danmaku.DanmakuSettingsFragment
import com.example.danmaku.app.ui.main.MainActivity
import com.example.danmaku.app.utils.DanmakuStyleManager
import com.example.danmaku.app.utils.RolePromptManager
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The danmaku style set in the Settings tab, CustomDanmakuActivity and the overlay's own style dialog. */
@RunWith(RobolectricTestRunner::class)
class OverlayStyleTest {
    private val run = OverlayRun()

    @After
    fun stop() = run.stopOverlay()

    /** The overlay window's y for a position 0-100, as the service places it. */
    private fun windowY(progress: Int): Int {
        val service = run.service
        // The window can move only over the screen height left below it, clamped at 0 when the
        // window is taller than the screen. For example, a 1280 px screen with a 400 px window at
        // progress 50 gives 880 × 0.5 = 440.
        return ((service.resources.displayMetrics.heightPixels - service.windowParams!!.height).coerceAtLeast(0) * progress / 100f).toInt()
    }

    /** The next danmaku the user sends from the sidebar, as it shows. */
    private fun sendAndShow(text: String): View {
        // The broadcast opens the floating sidebar, and its input and send button then become
        // overlay windows.
        run.app.sendBroadcast(Intent(DanmakuService.ACTION_SHOW_FLOATING_SIDEBAR).setPackage(run.app.packageName))
        run.waitUntil { run.window<EditText>(R.id.input_text) != null }
        run.window<EditText>(R.id.input_text)!!.setText(text)
        run.window<View>(R.id.send_button)!!.performClick()
        var shown: View? = null
        // The lambda saves the matching view in shown, so the view found by the last successful
        // poll is the one returned.
        run.waitUntil { shown = run.danmakuViews().firstOrNull { run.textOf(it) == text }; shown != null }
        return shown ?: error("「$text」 not shown: ${run.shown}")
    }

    @Test
    fun settingsTabStyleIsFollowedByTheRunningOverlay() {
        // Skips the guide and the first-run permission dialogs, so the Settings tab can be reached
        // straight away.
        run.app.getSharedPreferences("guide_prefs", Context.MODE_PRIVATE).edit().putBoolean("guide_completed", true).commit()
        run.app.getSharedPreferences("perm_prefs", Context.MODE_PRIVATE).edit().putBoolean("permissions_shown_once", true).commit()
        val service = run.startOverlay()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tab_setting).performClick()
        run.waitUntil { main.supportFragmentManager.findFragmentById(R.id.fragment_container) is DanmakuSettingsFragment }

        run.slide(main.findViewById(R.id.seekbar_font_size), 64)
        run.slide(main.findViewById(R.id.seekbar_alpha), 55)
        run.slide(main.findViewById(R.id.seekbar_speed), 63)
        main.findViewById<View>(R.id.color_red).performClick()
        main.findViewById<View>(R.id.color_white).performClick()
        main.findViewById<View>(R.id.btn_mode_gentle).performClick()
        run.slide(main.findViewById(R.id.seekbar_position), 50)
        // Moving the position slider repositions the window after a delay, so the other values are
        // read only once y has reached the middle.
        run.waitUntil { service.windowParams!!.y == windowY(50) }

        val style = DanmakuStyleManager.getCurrentStyleConfig()
        assertEquals(2, style.trackCount)
        assertEquals(1200L, style.sendInterval)
        // Progress 64 gives 10 + 0.64 × 14 = 18.96.
        assertEquals(10f + 0.64f * 14f, style.fontSize, 0.01f)
        assertEquals(0.5f + 0.63f * 1.5f, style.speed, 0.01f)
        assertEquals(0.2f + 0.55f * 0.8f, style.alpha, 0.01f)
        assertEquals(windowY(50), service.windowParams!!.y)

        val danmaku = sendAndShow("样式跟着设置变")
        val text = danmaku.findViewById<TextView>(R.id.danmakuTextView)
        assertEquals(style.fontSize, text.textSize, 0.01f)
        assertEquals(0xFFFF0000.toInt(), text.currentTextColor)
        // The view's alpha is checked as a whole step out of 255. For example, 0.2 + 0.55 × 0.8 =
        // 0.64, times 255 is 163.2, which becomes 163, and 163/255 ≈ 0.639.
        assertEquals((style.alpha * 255).toInt() / 255f, danmaku.alpha, 0.001f)
        // The overlay tags each danmaku with its track. With two tracks, only 0 and 1 are valid.
        assertTrue("两行轨道", (danmaku.getTag(R.id.tag_track_index) as Int) in 0..1)
    }

    @Test
    fun customDanmakuActivityChangesTheStyleAndMovesTheOverlay() {
        val service = run.startOverlay()
        val custom = Robolectric.buildActivity(CustomDanmakuActivity::class.java).setup().get()

        // At progress 50 the font size is 10 + 0.5 × 14 = 17. Speed at 0 is the minimum, 0.5.
        run.slide(custom.findViewById(R.id.seekbar_font_size), 50)
        run.slide(custom.findViewById(R.id.seekbar_speed), 0)
        custom.findViewById<View>(R.id.color_coral).performClick()
        run.slide(custom.findViewById(R.id.seekbar_position), 100)
        // The values asserted below are expected only after Save, which is also what moves the
        // window to the bottom.
        custom.findViewById<View>(R.id.btn_save).performClick()

        assertTrue("弹幕窗口移到底部", run.waitUntil { service.windowParams!!.y == windowY(100) })
        val style = DanmakuStyleManager.getCurrentStyleConfig()
        assertEquals(0xFFFF7F7F.toInt(), style.textColor)
        val danmaku = sendAndShow("自定义样式")
        val text = danmaku.findViewById<TextView>(R.id.danmakuTextView)
        assertEquals(style.fontSize, text.textSize, 0.01f)
        assertEquals(17f, style.fontSize, 0.01f)
        assertEquals(0.5f, style.speed, 0.01f)
        assertEquals(0xFFFF7F7F.toInt(), text.currentTextColor)
    }

    @Test
    fun overlayStyleDialogSlidersApplyAndItsAiBoxFillsFromTheModel() {
        val service = run.startOverlay()
        run.app.sendBroadcast(Intent(DanmakuService.ACTION_SHOW_FLOATING_SIDEBAR).setPackage(run.app.packageName))
        run.waitUntil { run.window<View>(R.id.settings) != null }
        run.window<View>(R.id.settings)!!.performClick()
        run.waitUntil { run.window<SeekBar>(R.id.seekbar_font_size) != null }

        run.slide(run.window(R.id.seekbar_font_size)!!, 64)
        // 18.96 sp is shown rounded to a whole number, 19sp.
        assertEquals("19sp", run.window<TextView>(R.id.tv_font_size_value)!!.text.toString())
        assertEquals(10f + 0.64f * 14f, DanmakuStyleManager.getCurrentStyleConfig().fontSize, 0.01f)
        // Slider position 0 maps to two tracks, not zero.
        run.slide(run.window(R.id.seekbar_track_count)!!, 0)
        assertEquals(2, DanmakuStyleManager.getCurrentStyleConfig().trackCount)
        run.slide(run.window(R.id.seekbar_position)!!, 50)
        assertTrue("弹幕窗口居中", run.waitUntil { service.windowParams!!.y == windowY(50) })

        run.window<EditText>(R.id.et_ai_prompt)!!.setText("海贼王 路飞 索隆")
        run.window<View>(R.id.btn_generate)!!.performClick()
        val result = run.window<EditText>(R.id.et_ai_result)!!
        // While the model's reply is pending, the result box may not hold valid JSON, so a parse
        // failure counts as "not yet". At least three objects are required.
        assertTrue("AI 生成", run.waitUntil { runCatching { JSONArray(result.text.toString()).length() >= 3 }.getOrDefault(false) })
        val first = JSONArray(result.text.toString()).getJSONObject(0).getString("name")
        run.window<View>(R.id.btn_use)!!.performClick()
        // Using the result enables the first generated character by its "name" field, and it
        // closes the style dialog.
        assertTrue(RolePromptManager.isCharacterEnabled(run.app, first))
        assertNull("样式窗口关闭", run.window<View>(R.id.btn_use))
    }
}
