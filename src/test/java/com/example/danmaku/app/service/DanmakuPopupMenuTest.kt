/*
 * Drives the overlay through OverlayRun. It taps danmaku that are flying, picks copy, like or
 * report in each one's menu, and checks the toast and clipboard. It also checks that the danmaku's
 * animator pauses while the menu is open and resumes once the menu closes.
 */
package com.example.danmaku.app.service

import android.animation.ObjectAnimator
import android.content.ClipboardManager
import android.view.View
import com.example.danmaku.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** A tapped danmaku's menu: copy, like, report; the danmaku flies on when the menu closes. */
@RunWith(RobolectricTestRunner::class)
class DanmakuPopupMenuTest {
    /**
     * A new OverlayRun for each test, whose set-up resets the app's singletons before the overlay
     * starts.
     */
    private val run = OverlayRun()

    /**
     * Runs after each test, even a failed one, so the service and the capture thread do not
     * outlive it.
     */
    @After
    fun stop() = run.stopOverlay()

    /** Taps a danmaku on screen (the overlay's hint danmaku) not tapped before, and picks [button] in its menu. */
    private fun tapAndPick(button: Int, tapped: MutableSet<String>): View {
        var danmaku: View? = null
        // waitUntil runs the looper until a danmaku appears whose text has not been tapped yet.
        // The lambda stores it in danmaku as a side effect.
        assertTrue(run.waitUntil { danmaku = run.danmakuViews().firstOrNull { run.textOf(it) !in tapped }; danmaku != null })
        val view = danmaku!!
        // The text is recorded, so the next call picks a different danmaku.
        tapped += run.textOf(view)
        view.performClick()
        // The view's tag holds its flight ObjectAnimator, which must be paused while its menu
        // shows.
        assertTrue("菜单", (view.tag as ObjectAnimator).isPaused)
        // The menu is searched in every window, not only the overlay's windows.
        run.allWindows().firstNotNullOf { it.findViewById<View>(button) }.performClick()
        // Waits for the menu to close. The result is not asserted, so a menu that stays open shows
        // up in the checks that follow.
        run.waitUntil { run.allWindows().none { it.findViewById<View>(button) != null } }
        return view
    }

    @Test
    fun tappedDanmakuMenuCopiesLikesAndReports() {
        run.startOverlay()
        val tapped = mutableSetOf<String>()

        val copied = tapAndPick(R.id.btn_copy, tapped)
        val clipboard = run.app.getSystemService(ClipboardManager::class.java)
        assertEquals(run.textOf(copied), clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制弹幕", ShadowToast.getTextOfLatestToast())
        // This is checked only after the menu has closed.
        assertFalse("菜单关闭后弹幕继续飘", (copied.tag as ObjectAnimator).isPaused)

        tapAndPick(R.id.btn_like, tapped)
        assertEquals("已点赞弹幕", ShadowToast.getTextOfLatestToast())

        tapAndPick(R.id.btn_report, tapped)
        assertEquals("已举报弹幕", ShadowToast.getTextOfLatestToast())
    }
}
