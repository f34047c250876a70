/*
 * Tests the overlay's voice path. In the first test, the text set in the system property
 * danmaku.speech.input comes back as the recognized utterance. It is shown as a danmaku, a
 * character replies to it, and the reply goes to the platform's TextToSpeech. In the second test,
 * record-audio permission is missing. The running overlay then has MainActivity ask the user, and
 * the speech helper is created only after the grant arrives through onRequestPermissionsResult.
 */
package com.example.danmaku.app.service

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.tts.TextToSpeech
import android.view.View
import com.example.danmaku.R
import com.example.danmaku.app.ui.main.MainActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Speaking to the overlay: the voice dialog, the speech stand-in's utterance, the spoken reply, the audio permission. */
@RunWith(RobolectricTestRunner::class)
class OverlayVoiceTest {
    private val run = OverlayRun()

    @After
    fun stop() {
        run.stopOverlay()
        // The property is global to the JVM, so it is cleared to keep the utterance from reaching
        // later tests.
        System.clearProperty("danmaku.speech.input")
    }

    @Test
    fun microphoneTurnsTheUtteranceIntoAPromptAndTheReplyIsShownAndSpoken() {
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Must be set before the microphone is pressed, as it is the text the test expects to
        // appear as the user's own danmaku.
        System.setProperty("danmaku.speech.input", "今天的晚霞好漂亮")
        run.enableCharacters("黎隐", "千雉")
        run.startOverlay()
        run.app.sendBroadcast(Intent(DanmakuService.ACTION_SHOW_FLOATING_SIDEBAR).setPackage(run.app.packageName))
        run.waitUntil { run.window<View>(R.id.microphone) != null }

        run.window<View>(R.id.microphone)!!.performClick()
        // wave_799 belongs to the voice input window. It must be up while listening and gone once
        // the reply has arrived.
        assertNotNull("语音输入窗口", run.window<View>(R.id.wave_799))

        assertTrue(run.shown.toString(), run.waitUntil {
            "今天的晚霞好漂亮" in run.shown && run.shown.any { it.startsWith("【黎隐｜") }
        })
        assertNull("语音窗口关闭", run.window<View>(R.id.wave_799))
        // the platform's speech engine comes up
        assertTrue(run.waitUntil { ShadowTextToSpeech.getLastTextToSpeechInstance() != null })
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The test calls the init callback with SUCCESS itself, so that the service's queued reply
        // can be spoken.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(run.waitUntil { tts.lastSpokenText?.startsWith("【黎隐｜") == true })
    }

    @Test
    fun withoutAudioPermissionTheOverlayAsksMainActivityWhichAsksTheUserAndReinitsSpeech() {
        run.app.getSharedPreferences("guide_prefs", Context.MODE_PRIVATE).edit().putBoolean("guide_completed", true).commit()
        run.app.getSharedPreferences("perm_prefs", Context.MODE_PRIVATE).edit().putBoolean("permissions_shown_once", true).commit()
        shadowOf(run.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // MainActivity is created before the overlay starts, so it is already there to receive the
        // overlay's permission request.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val service = run.startOverlay()
        run.waitUntil { shadowOf(main).lastRequestedPermission != null }
        val request = shadowOf(main).lastRequestedPermission
        assertNotNull("向用户申请麦克风", request)
        assertTrue(request.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))
        // Without the permission, the speech recognition helper is not created.
        assertNull(service.sparkChainASRHelper)

        // the user allows it
        shadowOf(run.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The grant is given to the app before the callback, so any permission check made during
        // the callback sees it.
        main.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        )
        assertTrue("语音识别重新初始化", run.waitUntil { service.sparkChainASRHelper != null })
    }
}
