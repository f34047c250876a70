/*
 * Checks two overlay widgets built on the application context and finds their windows through the
 * shadowed window manager. The picker test serves frame PNGs and opens CharacterSelectionDialog.
 * It checks the page dots, the names on the first page and one loaded image. Clicking a card must
 * report its index, close the picker and remove its window. The video test preloads a served file
 * and compares the cache byte for byte. It then shows DraggableVideoPlayer and expects the cached
 * source, playback and alpha after prepare, pause on a tap, and removal on hide.
 */
package com.example.danmaku.app.ui.widgets

import android.content.Context
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.danmaku.R
import com.example.danmaku.app.ui.square.CharacterApp
import com.example.danmaku.app.ui.square.CharacterApp.idle
import com.example.danmaku.app.utils.OssConfig
import com.example.danmaku.app.utils.VideoPreloader
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The character picker and the video companion, shown over other apps from the application context. */
@RunWith(RobolectricTestRunner::class)
class CharacterPickerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Views currently added through WindowManager; an overlay shows up here while it is displayed
     * and leaves when it is removed.
     */
    private fun windows(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    @Test
    fun pickerShowsThreeCharactersAPageWithImagesFromTheStandInAndReportsThePick() {
        val frames = "https://assets.example/trans/fanfan-starter/frames/"
        // servePng maps each URL to filesDir/host/path, so each folder's 001/oragin.png is served.
        listOf("liyin", "man", "xiongmao", "zege").forEach { CharacterApp.servePng("$frames$it/001/oragin.png") }
        // Starts at -1 so any reported index, 0 included, can be told from no call.
        var picked = -1
        var closed = false
        val picker = CharacterSelectionDialog(app).apply {
            onCharacterSelected = { picked = it }
            onDialogClosed = { closed = true }
        }
        picker.show()
        idle()
        // Fails unless exactly one window holds the picker's list.
        val window = windows().single { it.findViewById<View>(R.id.characterRecyclerView) != null }
        // Two dots mean two pages.
        assertEquals(2, window.findViewById<LinearLayout>(R.id.pageIndicatorLayout).childCount)

        // The first child is a whole page holding three card slots.
        val page = CharacterApp.rows(window.findViewById<RecyclerView>(R.id.characterRecyclerView)).first()
        assertEquals(listOf("璃音", "斯塔格", "熊猫"), listOf(R.id.character_name_1, R.id.character_name_2, R.id.character_name_3)
            .map { page.findViewById<TextView>(it).text.toString() })
        val image = page.findViewById<ImageView>(R.id.character_image_2)
        assertTrue("图片未加载", CharacterApp.waitFor { image.drawable != null })
        assertTrue(CharacterApp.server.requests().contains("GET assets.example/trans/fanfan-starter/frames/man/001/oragin.png 200"))

        // Card 2 is reported as 1, so the index is zero-based.
        page.findViewById<View>(R.id.character_card_2).performClick()
        assertEquals(1, picked)
        assertTrue(closed)
        // View does not override equals, so contains checks for this very window.
        assertFalse(windows().contains(window))
    }

    @Test
    fun videoCompanionPlaysTheVideoPreloadedFromTheStandInAndHides() {
        val url = OssConfig.CharacterVideos.getCharacterVideoUrl(0, 0)
        // Same host-plus-path layout under filesDir that servePng uses.
        val served = CharacterApp.server.filesDir().resolve(Uri.parse(url).let { it.host + it.path }).toFile()
        served.parentFile.mkdirs()
        // Bytes run 0 to 127, then -128 to -1, repeating 16 times over 4096; a cut or shifted copy
        // fails the comparison.
        served.writeBytes(ByteArray(4096) { it.toByte() })

        // runBlocking because preloadVideo suspends; true means the download finished.
        assertTrue(runBlocking { VideoPreloader.preloadVideo(url) })
        // The !! fails the test when no cached file is found.
        val cached = VideoPreloader.getCachedVideoFile(url)!!
        assertArrayEquals(served.readBytes(), cached.readBytes())

        val player = DraggableVideoPlayer(app)
        player.showWithEffects(app, Uri.parse(url), 1.0f, 0.8f)
        assertTrue(windows().contains(player))
        // showing it again switches the source to the cached file
        player.showWithEffects(app, Uri.parse(url), 1.0f, 0.8f)
        // The player itself is shadowed as a VideoView.
        val video = Shadow.extract<ShadowVideoView>(player)
        assertEquals(Uri.fromFile(cached).toString(), video.videoURIString)

        // the platform player VideoView hands over once prepared (Robolectric's has no playback params of its own)
        video.onPreparedListener.onPrepared(object : MediaPlayer() {
            // Keeps the last set params so a set followed by a get round-trips.
            var params = PlaybackParams()
            override fun getPlaybackParams() = params
            override fun setPlaybackParams(p: PlaybackParams) { params = p }
        })
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        // 0.8f is the last argument passed to showWithEffects.
        assertEquals(0.8f, player.alpha)

        // a tap pauses it
        val now = SystemClock.uptimeMillis()
        // Down and up at the same point, 50 ms apart, with no move between them.
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        player.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        assertEquals(ShadowVideoView.PAUSE, video.currentVideoState)

        // Hiding must take the player out of the window manager's views.
        player.hide()
        assertFalse(windows().contains(player))
    }
}
