/*
 * Tests LocalModelTestActivity under Robolectric with a small GGUF model that TinyGguf writes into
 * a temporary folder. Each test gets one activity, built through create and resume with a launcher
 * intent and torn down in close. Files reach the activity as answers to its document-picker
 * requests, carrying a file URI. Loading and replies finish later than the click, so waitUntil
 * idles the main looper and sleeps until the screen reaches the expected state. Results are then
 * read from the model-info text, button states, toasts and the message list.
 */
package com.example.danmaku.app.ui.localtest

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import com.belbelio.aichat.TinyGguf
import com.example.danmaku.R
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The local-model screen (the second launcher entry) with the tiny model that TinyGguf writes. */
@RunWith(RobolectricTestRunner::class)
class LocalModelTestActivityTest {

    /**
     * A fresh folder for each test, removed after it.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Built with the launcher's MAIN intent, as the second launcher entry starts it.
     */
    private val controller = Robolectric.buildActivity(
        LocalModelTestActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    ).setup()
    private val activity = controller.get()
    /**
     * Read again on every use, so it always gives the current text.
     */
    private val info get() = activity.findViewById<TextView>(R.id.tv_model_info).text.toString()

    @After
    fun close() {
        // Takes the activity through the rest of its lifecycle after each test.
        controller.pause().stop().destroy()
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        // Allows up to 60 seconds before the wait fails.
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            // check throws IllegalStateException with the named condition once the deadline
            // passes.
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            // Idling runs main-thread work that has been posted; the sleep gives other threads
            // time between checks.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Clicks [button] and answers the document picker it opens with [file]. */
    private fun pick(button: Int, file: File) {
        activity.findViewById<View>(button).performClick()
        // The click has to have started a picker for a result; its intent is both checked and
        // answered.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * The loaded message, formatted with a model path.
     */
    private fun loaded(path: String) = activity.getString(R.string.local_test_loaded, path)

    private fun loadTinyModel() {
        pick(R.id.btn_select_model, TinyGguf.write(tmp.newFile("tiny.gguf")))
        // loaded("") is the message with an empty path, so startsWith matches whatever path the
        // model ended up at.
        waitUntil("the model") { info.startsWith(loaded("")) }
    }

    @Test
    fun pickingAGgufFileCopiesItUnderItsMetadataNameIntoTheModelsFolderAndLoadsIt() {
        val shown = mutableListOf<String>()
        // Records every text the info view shows, so a state that is later replaced can still be
        // checked.
        activity.findViewById<TextView>(R.id.tv_model_info).doAfterTextChanged { shown += it.toString() }
        // The name is written into the file's metadata and differs from the file name.
        val picked = TinyGguf.write(tmp.newFile("picked.gguf"), name = "TinyChat")
        pick(R.id.btn_select_model, picked)

        // The copy is named after the metadata name, not after picked.gguf.
        val copy = File(activity.filesDir, "models/TinyChat.gguf")
        waitUntil("the model") { info == loaded(copy.path) }
        assertTrue(shown.toString(), "TinyChat" in shown) // the metadata's name
        // The copy is byte-for-byte the picked file.
        assertArrayEquals(picked.readBytes(), copy.readBytes())
        assertTrue(activity.findViewById<Button>(R.id.btn_send).isEnabled)
    }

    @Test
    fun useDownloadedLoadsTheModelPathTheDownloadSaved() {
        // The model file is already in place, as a finished download would leave it.
        val downloaded = TinyGguf.write(File(activity.filesDir, "models").apply { mkdirs() }.resolve("downloaded.gguf"))
        activity.getSharedPreferences("llm_model_prefs", Context.MODE_PRIVATE).edit()
            .putString("model_path", downloaded.absolutePath).commit()

        activity.findViewById<Button>(R.id.btn_use_downloaded).performClick()

        // The model is loaded from the saved path itself, not from a copy.
        waitUntil("the model") { info == loaded(downloaded.absolutePath) }
    }

    @Test
    fun aMessageSendsAndTheReplyStreamsInTokenByToken() {
        loadTinyModel()
        val messages = activity.findViewById<RecyclerView>(R.id.rv_messages)
        // Counts change notifications; more than one means the reply was updated several times
        // while it was written.
        var updates = 0
        messages.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) { updates++ }
        })
        val input = activity.findViewById<EditText>(R.id.et_user_input)
        val send = activity.findViewById<Button>(R.id.btn_send)

        input.setText("你好")
        send.performClick()
        // Send is disabled during a reply and enabled again once the reply ends.
        assertFalse(send.isEnabled)
        waitUntil("the reply") { send.isEnabled }

        // Two items: the message and its reply.
        assertEquals(2, messages.adapter!!.itemCount)
        assertTrue("updates: $updates", updates > 1)
        // what the list shows at each position
        fun shown(position: Int) = messages.adapter!!.let { adapter ->
            adapter.createViewHolder(messages, adapter.getItemViewType(position))
                .also { adapter.bindViewHolder(it, position) }.itemView.findViewById<TextView>(R.id.msg_content).text
        }
        assertEquals("你好", shown(0).toString())
        assertTrue(shown(1).isNotBlank())
    }

    @Test
    fun aPromptTemplateFileLoadsAndAnEmptyOneIsRefused() {
        // A template with a {{content}} placeholder.
        pick(R.id.btn_prompt, tmp.newFile("prompt.txt").apply { writeText("请就下面的内容发一条弹幕：{{content}}") })
        // Toast counts 1 and then 2 tell the two loads apart.
        waitUntil("the toast") { ShadowToast.shownToastCount() == 1 }
        assertEquals(activity.getString(R.string.local_test_prompt_loaded), ShadowToast.getTextOfLatestToast())

        // An empty file is refused with its own message.
        pick(R.id.btn_prompt, tmp.newFile("empty.txt"))
        waitUntil("the toast") { ShadowToast.shownToastCount() == 2 }
        assertEquals(activity.getString(R.string.local_test_prompt_empty), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun autoModeFloatsRepliesOverTheTranscriptAsDanmakuEveryFewSeconds() {
        loadTinyModel()
        // each danmaku scrolls off and is removed as its animation ends: the overlay's additions are counted
        val floated = mutableListOf<Pair<Long, CharSequence>>()
        // Records each danmaku view as it is added, with the time it appeared and its text.
        activity.findViewById<DanmakuOverlayView>(R.id.danmaku_overlay).setOnHierarchyChangeListener(
            object : ViewGroup.OnHierarchyChangeListener {
                override fun onChildViewAdded(parent: View, child: View) {
                    floated += System.currentTimeMillis() to (child as TextView).text
                }
                override fun onChildViewRemoved(parent: View, child: View) {}
            })
        val auto = activity.findViewById<Button>(R.id.btn_auto)

        auto.performClick()
        // While auto mode runs, the button offers to stop it.
        assertEquals(activity.getString(R.string.local_test_auto_stop), auto.text.toString())
        waitUntil("two danmaku") { floated.size >= 2 }

        assertTrue(floated.toString(), floated.all { it.second.isNotBlank() })
        // The first two danmaku are at least 4,000 ms apart.
        assertTrue("seconds apart: $floated", floated[1].first - floated[0].first >= 4_000)
        auto.performClick()
        // A second tap stops auto mode and restores the start label.
        assertEquals(activity.getString(R.string.local_test_auto_start), auto.text.toString())
    }

    @Test
    fun aFileThatIsNotGgufIsRefused() {
        // The file has the .gguf extension but holds plain text.
        pick(R.id.btn_select_model, tmp.newFile("notes.gguf").apply { writeText("这不是模型文件") })

        waitUntil("the refusal") { info == activity.getString(R.string.local_test_parse_failed) }
        // The select button is enabled again after the refusal.
        assertTrue(activity.findViewById<Button>(R.id.btn_select_model).isEnabled)
        // The models folder is never created, so nothing was copied.
        assertFalse(File(activity.filesDir, "models").exists())
    }
}
