package com.example.danmaku.app.ui.main

import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.belbelio.aichat.TinyGguf
import com.example.danmaku.R
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

/** The model download screen, reached by its intent, against the stand-in's file host. */
@RunWith(RobolectricTestRunner::class)
class LLMModelDownloadActivityTest {
    private val server = StandInServer.start(null)
    /**
     * Built for each test instance, after the server field has started it.
     */
    private val activity = Robolectric.buildActivity(LLMModelDownloadActivity::class.java).setup().get()
    private val prefs = activity.getSharedPreferences("llm_model_prefs", Context.MODE_PRIVATE)

    private fun download(url: String) {
        activity.findViewById<EditText>(R.id.et_model_url).setText(url)
        activity.findViewById<Button>(R.id.btn_download).performClick()
    }

    @Test
    fun downloadsTheModelIntoTheModelsFolderAndSavesItsPath() {
        // Placed as host/path under the server's files directory, matching the URL downloaded
        // below.
        val served = server.filesDir().resolve("downloads.example/models/tiny-chat.gguf").toFile()
        served.parentFile.mkdirs()
        TinyGguf.write(served)

        download("https://downloads.example/models/tiny-chat.gguf")
        val deadline = System.currentTimeMillis() + 30_000
        // Lets main-looper work run until a path is saved or 30 s of real time pass.
        while (prefs.getString("model_path", null) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        // If no path was saved, the test fails with the status text the screen shows instead.
        val saved = File(prefs.getString("model_path", null) ?: error(activity.findViewById<TextView>(R.id.tv_download_status).text))
        assertEquals(File(activity.filesDir, "models/tiny-chat.gguf").absoluteFile, saved)
        assertArrayEquals(served.readBytes(), saved.readBytes())
        assertTrue(activity.findViewById<Button>(R.id.btn_download).isEnabled)
    }

    @Test
    fun refusesAUrlThatIsNotHttpOrHttps() {
        download("ftp://downloads.example/models/tiny-chat.gguf")
        // One idle pass lets the refusal's toast be posted before it is read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("请输入有效的 http 或 https 地址", ShadowToast.getTextOfLatestToast())
        assertNull(prefs.getString("model_path", null))
        assertFalse(File(activity.filesDir, "models").exists())
    }
}
