/*
 * Drives the overlay's start and stop through the real UI of MainActivity and checks the result
 * through the shared OverlayRun helper. Each test opens MainActivity with the guide marked done,
 * triggers a start, grants screen capture, and then has OverlayRun run the service the app asked
 * for. assertOverlayUp is the common check that a start succeeded. Stopping is checked by the
 * overlay window list being empty and the Home or Settings control returning to its off state. The
 * permission-flow tests turn off drawing over other apps first, then turn it on again before
 * returning from system settings.
 */
package com.example.danmaku.app.service

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import com.example.danmaku.R
import com.example.danmaku.app.ui.danmaku.DanmakuSettingsFragment
import com.example.danmaku.app.ui.main.MainActivity
import com.example.danmaku.app.ui.widgets.FloatingWheelMenuView
import com.example.danmaku.app.utils.PermissionUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

/** Starting and stopping the overlay from the Home tab, the Settings tab and MainActivity's first run. */
@RunWith(RobolectricTestRunner::class)
class OverlayStartStopTest {
    private val run = OverlayRun()

    /**
     * Runs after every test, so an overlay still up when an assertion fails is stopped before the
     * next test starts.
     */
    @After
    fun stop() = run.stopOverlay()

    /**
     * Marking guide_completed skips the guide. permissions_shown_once is the negation of firstRun,
     * so only firstRun = true leads MainActivity into its permission explanation dialogs.
     */
    private fun openMain(firstRun: Boolean = false): ActivityController<MainActivity> {
        run.app.getSharedPreferences("guide_prefs", Context.MODE_PRIVATE).edit().putBoolean("guide_completed", true).commit()
        run.app.getSharedPreferences("perm_prefs", Context.MODE_PRIVATE).edit().putBoolean("permissions_shown_once", !firstRun).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * A start counts as complete only when all four hold: the danmaku window and the wheel menu
     * are among the overlay windows, the service has posted a foreground notification, and
     * PermissionUtils reports every permission.
     */
    private fun assertOverlayUp(service: DanmakuService) {
        assertTrue("弹幕窗口", run.windows().any { it.findViewById<View>(R.id.barrage_container) != null })
        assertTrue("转盘菜单", run.windows().any { it is FloatingWheelMenuView })
        assertNotNull("前台通知", shadowOf(service).lastForegroundNotification)
        assertTrue("权限齐全", PermissionUtils.hasAllPermissions(service))
    }

    @Test
    fun homeLaunchButtonAsksForScreenCaptureStartsTheOverlayAndItsCountdownStopsIt() {
        val controller = openMain()
        val main = controller.get()
        // The launch button only asks for screen capture. The service runs once OverlayRun grants
        // that request and starts the service the app requested.
        main.findViewById<View>(R.id.launch_barrage_button_fragment).performClick()
        run.grantScreenCapture(main)
        val service = run.startRequestedService()

        assertOverlayUp(service)
        // The sidebar with the text input shows up after the overlay itself, so it is polled for
        // instead of checked at once.
        assertTrue("侧边悬浮窗", run.waitUntil { run.window<View>(R.id.input_text) != null })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.countdown_container).visibility)
        // back from search, Home still shows the running overlay's timer
        main.findViewById<View>(R.id.iv_search).performClick()
        // Switching to search and back replaces Home's views, so each step waits for the next view
        // to exist before clicking it.
        run.waitUntil { main.findViewById<View>(R.id.tv_cancel) != null }
        main.findViewById<View>(R.id.tv_cancel).performClick()
        run.waitUntil { main.findViewById<View>(R.id.countdown_container) != null }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.countdown_container).visibility)

        // Clicking the running timer is what stops the overlay. Afterwards no overlay window may
        // remain and the launch button shows again.
        main.findViewById<View>(R.id.countdown_container).performClick()
        run.stopRequestedService()
        assertEquals(emptyList<View>(), run.windows())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.launch_barrage_button_fragment).visibility)

        // started again with the kept projection; then the system ends the service while the app is away
        main.findViewById<View>(R.id.launch_barrage_button_fragment).performClick()
        // A null request means the second start went ahead without asking for screen capture
        // again.
        assertNull("不再询问录屏", run.screenCaptureRequest(main))
        assertOverlayUp(run.startRequestedService())
        // The service is stopped while MainActivity is paused, so Home learns of the stop only on
        // resume, and must then show the launch button and hide the timer.
        controller.pause()
        run.stopOverlay()
        controller.resume()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.launch_barrage_button_fragment).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.countdown_container).visibility)
    }

    @Test
    fun settingsSwitchStartsTheOverlayAndTurnsItOff() {
        // With drawing over other apps off, the Settings switch first sends the user to the system
        // settings instead of starting at once.
        ShadowSettings.setCanDrawOverlays(false)
        val main = openMain().get()
        main.findViewById<View>(R.id.tab_setting).performClick()
        run.waitUntil { main.supportFragmentManager.findFragmentById(R.id.fragment_container) is DanmakuSettingsFragment }
        val switch = main.findViewById<ImageView>(R.id.iv_danmaku_enabled)
        // The switch has no checked state of its own, so on or off is read from the drawable
        // resource it was last set to.
        fun isOn() = shadowOf(switch.drawable).createdFromResId == R.drawable.seton

        switch.performClick()
        // the user allows drawing over other apps in the system settings and comes back
        val settings = shadowOf(main).nextStartedActivityForResult
        ShadowSettings.setCanDrawOverlays(true)
        // The result code is RESULT_CANCELED, so going on to screen capture depends on the overlay
        // permission now being granted, not on the result.
        shadowOf(main).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null)
        run.grantScreenCapture(main)
        val service = run.startRequestedService()
        assertOverlayUp(service)
        assertTrue("开关打开", isOn())
        assertTrue("侧边悬浮窗", run.waitUntil { run.window<View>(R.id.input_text) != null })

        switch.performClick()
        run.stopRequestedService()
        assertEquals(emptyList<View>(), run.windows())
        assertFalse("开关关闭", isOn())
    }

    @Test
    fun firstRunAsksForTheOverlayPermissionAndScreenCaptureThenStartsTheOverlay() {
        ShadowSettings.setCanDrawOverlays(false)
        val main = openMain(firstRun = true).get()
        // Finds the newest still-showing dialog whose AlertDialog title matches. A dismissed
        // dialog gives null, which agree waits for.
        fun dialogTitled(title: String): Dialog? = ShadowDialog.getShownDialogs().lastOrNull {
            it.isShowing && it.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)?.text == title
        }
        // Presses the positive button, then waits until that dialog is gone, so the next
        // dialogTitled lookup cannot match the old one.
        fun agree(title: String) {
            (dialogTitled(title) as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            run.waitUntil { dialogTitled(title) == null }
        }

        assertTrue(run.waitUntil { dialogTitled("悬浮窗权限申请说明") != null })
        agree("悬浮窗权限申请说明")
        // the user allows drawing over other apps in the system settings and comes back
        val settings = shadowOf(main).nextStartedActivityForResult
        // Agreeing to the first dialog must open the system's overlay permission screen for a
        // result.
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.action)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(main).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null)

        assertTrue("录屏说明", run.waitUntil { dialogTitled("屏幕捕获权限申请说明") != null })
        agree("屏幕捕获权限申请说明")
        run.grantScreenCapture(main)
        assertOverlayUp(run.startRequestedService())
    }
}
