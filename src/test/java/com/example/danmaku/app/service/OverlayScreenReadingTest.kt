package com.example.danmaku.app.service

import android.app.usage.UsageStatsManager
import android.content.Intent
import android.view.MotionEvent
import com.example.danmaku.R
import com.example.danmaku.app.ui.danmaku.DanmakuContainerView
import com.example.danmaku.app.ui.main.SlidingFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsageStatsManager

/**
 * The overlay reading the captured screen: the generation loop for a game (vision model) and for another
 * app (OCR and the chat model), and the double tap's quick story. Native graphics: the drawn screen has
 * real pixels for tesseract and the vision stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class OverlayScreenReadingTest {
    private val run = OverlayRun().apply { prepareNativeImages() }

    @After
    fun stop() = run.stopOverlay()

    private fun inForeground(packageName: String) {
        val usage = shadowOf(run.app.getSystemService(UsageStatsManager::class.java))
        usage.addUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                .setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE / 2).setLastTimeUsed(System.currentTimeMillis()).build()
        )
    }

    @Test
    fun gameInForegroundHasTheCharactersCommentOnWhatTheVisionModelSeesInTheFrame() {
        run.enableCharacters("黎隐", "千雉")
        inForeground("com.miHoYo.Yuanshen")
        val service = run.startOverlay()
        assertTrue("识别到原神", run.waitUntil { service.dataManager?.currentGameName == DanmakuService.GameName.yuanshen })
        val from = run.server.requests().size
        run.showOnScreen("今天的每日委托", "还没有做完")

        // the game crop (ScreenShotRepository: 10-90% wide, 45-70% high) of the 720x1280 screen, as the vision stand-in measures it
        assertTrue(run.shown.toString(), run.waitUntil(40_000) {
            run.shown.any { it.startsWith("【黎隐｜") && it.contains("576×320的横版画面") }
        })
        val calls = run.requestsSince(from)
        assertTrue(calls.toString(), calls.any { it.startsWith("POST dashscope.aliyuncs.com/api/v1/services/aigc/multimodal-generation/generation 200") })
    }

    @Test
    fun otherAppInForegroundHasTheCharactersReplyToTheScreenText() {
        run.enableCharacters("黎隐", "千雉")
        inForeground("com.example.notes")
        run.startOverlay()
        run.showOnScreen("今天天气真好", "适合出门散步", "记得带上水杯")

        assertTrue(run.shown.toString(), run.waitUntil(40_000) {
            run.shown.any { it.startsWith("【黎隐｜") && it.contains("天气") }
        })
    }

    /** Two quick taps on a spot of the overlay no danmaku covers. */
    private fun doubleTap(container: DanmakuContainerView) {
        val danmaku = (0 until container.childCount).map { android.graphics.Rect().apply { container.getChildAt(it).getHitRect(this) } }
        val x = (container.width - 1 downTo 0 step 10).first { x -> danmaku.none { it.contains(x, 5) } }.toFloat()
        repeat(2) {
            val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5f, 0)
            container.dispatchTouchEvent(down)
            down.recycle()
        }
    }

    /**
     * The overlay running while Genshin (yuanshen) is played, as the game list tells it (SlidingFragment); its
     * timed comments set (danmaku_settings) to a period two hours from now, so that only the double tap reads the screen.
     */
    private fun overlayOverGenshin(): DanmakuService {
        val now = java.util.Calendar.getInstance().let { it.get(java.util.Calendar.HOUR_OF_DAY) * 60 + it.get(java.util.Calendar.MINUTE) }
        fun time(minutes: Int) = String.format("%02d:%02d", minutes % 1440 / 60, minutes % 60)
        run.app.getSharedPreferences("danmaku_settings", android.content.Context.MODE_PRIVATE).edit()
            .putBoolean("time_period_enabled", true).putString("start_time", time(now + 120)).putString("end_time", time(now + 180)).commit()
        val service = run.startOverlay()
        run.app.sendBroadcast(Intent(SlidingFragment.ACTION_UPDATE_GAME).setPackage(run.app.packageName).putExtra(SlidingFragment.EXTRA_GAME_NAME, "yuanshen"))
        assertTrue(run.waitUntil { service.dataManager?.currentGameName == DanmakuService.GameName.yuanshen })
        return service
    }

    /** The danmaku stored for Genshin's anchors (res/raw/danmaku_yuanshen: anchor id, tab, danmaku). */
    private fun storedDanmaku(anchor: String? = null): List<String> =
        run.app.resources.openRawResource(R.raw.danmaku_yuanshen).bufferedReader().readLines()
            .map { it.split('\t', limit = 2) }.filter { it.size == 2 && (anchor == null || it[0] == anchor) }.map { it[1].trim() }

    @Test
    fun doubleTapOnEmptySpaceShowsTheStoredDanmakuOfTheAnchorOnScreen() {
        val service = overlayOverGenshin()
        run.showOnScreen("今天的每日委托", "还没有做完")

        doubleTap(service.danmakuView)

        // ys_003 is the anchor 每日委托
        assertTrue(run.shown.toString(), run.waitUntil { run.shown.any { it in storedDanmaku("ys_003") } })
        assertEquals("快速剧情模式已启动", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun doubleTapOnTextMatchingNoAnchorShowsNone() {
        val service = overlayOverGenshin()
        run.showOnScreen("量子力学", "薛定谔方程")

        doubleTap(service.danmakuView)

        assertTrue(run.waitUntil { ShadowToast.getTextOfLatestToast() == "未识别到剧情内容" })
        assertEquals(emptyList<String>(), run.shown.filter { it in storedDanmaku() })
    }
}
