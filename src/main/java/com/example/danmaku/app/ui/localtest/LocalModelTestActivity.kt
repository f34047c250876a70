/*
 * Loads a local GGUF language model into an inference engine, lets the user chat with it, and can
 * post the model's replies as danmaku on an overlay. A model comes either from a picked document
 * or from a path saved in shared preferences. A picked document has its GGUF metadata read and is
 * then copied into the app's private models directory. Both routes end in loadModel, which sets
 * isModelReady and the button states. Chat replies stream token by token into the last entry of
 * the adapter's list. The auto loop repeatedly turns the whole transcript into a prompt through
 * the template, waits on the shared isGenerating flag while a chat reply is streaming, and claims
 * that flag for its own prompt.
 */
package com.example.danmaku.app.ui.localtest

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belbelio.aichat.AiChat
import com.belbelio.aichat.InferenceEngine
import com.belbelio.aichat.gguf.GgufMetadata
import com.belbelio.aichat.gguf.GgufMetadataReader
import com.example.danmaku.R
import com.example.danmaku.app.ui.BaseActivity
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.onCompletion

class LocalModelTestActivity : BaseActivity() {

    companion object {
        private const val TAG = "LocalModelTestActivity"
        private const val DIRECTORY_MODELS = "models"
        private const val FILE_EXTENSION_GGUF = ".gguf"
        /**
         * While a reply is being generated, the auto loop rechecks every 500 ms; after each auto
         * attempt it waits 5000 ms before the next.
         */
        private const val AUTO_POLL_INTERVAL_MS = 500L
        private const val AUTO_DANMAKU_INTERVAL_MS = 5000L
        /**
         * Token in a prompt template that buildPrompt replaces with the trimmed transcript.
         */
        private const val CONTENT_PLACEHOLDER = "{{content}}"
    }

    /**
     * Assigned from a coroutine started in onCreate, so onDestroy checks isInitialized before
     * destroying it.
     */
    private lateinit var engine: InferenceEngine

    private lateinit var modelInfoTv: TextView
    private lateinit var messagesRv: RecyclerView
    private lateinit var userInputEt: EditText
    private lateinit var selectModelBtn: Button
    private lateinit var useDownloadedBtn: Button
    private lateinit var promptBtn: Button
    private lateinit var autoBtn: Button
    private lateinit var sendBtn: Button
    private lateinit var danmakuOverlay: DanmakuOverlayView

    /**
     * Backing list shared by reference with messageAdapter; it is changed on the main thread,
     * which is why the auto loop switches to Main to read it.
     */
    internal val messages: MutableList<LocalTestMessage> = mutableListOf()
    /**
     * Holds the text of the assistant reply currently streaming; it is cleared before each user
     * send and copied into the last list entry on each token.
     */
    internal val lastAssistantMsg = StringBuilder()
    internal val messageAdapter = MessageAdapter(messages)

    internal var isModelReady = false
    /**
     * Written from flow completion on background threads and read by the auto loop on
     * Dispatchers.Default; tryStartGenerating gives the loop a combined check-and-set.
     */
    @Volatile
    internal var isGenerating = false
    private var generationJob: Job? = null
    private var autoJob: Job? = null
    /**
     * Stays true across onStop, which only cancels autoJob, so onStart can resume the loop.
     */
    private var isAutoRunning = false
    /**
     * Empty until onCreate loads the default string resource; it is replaced only by a non-blank
     * prompt file.
     */
    private var promptTemplate: String = ""

    /**
     * Accepts any document type; whether it is a GGUF model is decided when its metadata is read.
     */
    private val getModelFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        Log.i(TAG, "Selected model uri: $uri")
        uri?.let { handleSelectedModel(it) }
    }

    private val getPromptFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        Log.i(TAG, "Selected prompt uri: $uri")
        uri?.let { handleSelectedPrompt(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_local_model_test)

        onBackPressedDispatcher.addCallback {
            finish()
        }

        modelInfoTv = findViewById(R.id.tv_model_info)
        messagesRv = findViewById(R.id.rv_messages)
        // stackFromEnd keeps the newest messages anchored at the bottom of the list.
        messagesRv.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        messagesRv.adapter = messageAdapter
        userInputEt = findViewById(R.id.et_user_input)
        selectModelBtn = findViewById(R.id.btn_select_model)
        useDownloadedBtn = findViewById(R.id.btn_use_downloaded)
        promptBtn = findViewById(R.id.btn_prompt)
        autoBtn = findViewById(R.id.btn_auto)
        sendBtn = findViewById(R.id.btn_send)
        danmakuOverlay = findViewById(R.id.danmaku_overlay)
        promptTemplate = getString(R.string.local_test_prompt_default)

        // The engine is fetched off the main thread; sending and auto mode stay gated by
        // isModelReady, which is set only after a load succeeds.
        lifecycleScope.launch(Dispatchers.Default) {
            engine = AiChat.getInferenceEngine(applicationContext)
        }

        selectModelBtn.setOnClickListener {
            getModelFile.launch(arrayOf("*/*"))
        }

        useDownloadedBtn.setOnClickListener {
            loadDownloadedModel()
        }

        promptBtn.setOnClickListener {
            getPromptFile.launch(arrayOf("text/*", "*/*"))
        }

        autoBtn.setOnClickListener {
            toggleAutoDanmaku()
        }

        sendBtn.setOnClickListener {
            if (isModelReady) {
                handleUserInput()
            } else {
                Toast.makeText(this, R.string.local_test_model_first, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun handleSelectedPrompt(uri: Uri) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Reads the whole file as text; a null stream yields null and is treated like an
                // empty file.
                val template = contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                // A blank file leaves the previous template in place and only shows a message.
                if (template.isNullOrBlank()) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            this@LocalModelTestActivity,
                            R.string.local_test_prompt_empty,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    // Written on the IO thread and later read by buildPrompt on the auto loop's
                    // thread.
                    promptTemplate = template
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            this@LocalModelTestActivity,
                            R.string.local_test_prompt_loaded,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load prompt", e)
                withContext(Dispatchers.Main) { showPromptFailed() }
            }
        }
    }

    private fun handleSelectedModel(uri: Uri) {
        // Stays disabled until parsing fails or loading finishes; loadModelFailed and
        // loadModelReady both turn it back on.
        selectModelBtn.isEnabled = false
        modelInfoTv.text = getString(R.string.local_test_parsing)

        lifecycleScope.launch(Dispatchers.IO) {
            // A null stream or a file the reader refuses (not GGUF) is reported as a parse failure,
            // and the select button is enabled again.
            val metadata = try {
                contentResolver.openInputStream(uri)?.use {
                    GgufMetadataReader.create().readStructuredMetadata(it)
                }
            } catch (e: IOException) {
                Log.e(TAG, "Failed to read model metadata", e)
                null
            } ?: run {
                withContext(Dispatchers.Main) {
                    modelInfoTv.text = getString(R.string.local_test_parse_failed)
                    selectModelBtn.isEnabled = true
                }
                return@launch
            }

            withContext(Dispatchers.Main) { modelInfoTv.text = metadata.filename() }

            // The stream was consumed by the metadata reader, so open it again for copying
            val fileName = "${metadata.filename()}$FILE_EXTENSION_GGUF"
            // The name comes from the model metadata with .gguf appended, so picking the same
            // model again finds the earlier copy and skips copying.
            val modelFile = try {
                contentResolver.openInputStream(uri)?.use {
                    ensureModelFile(fileName, it)
                }
            } catch (e: IOException) {
                Log.e(TAG, "Failed to copy model", e)
                withContext(Dispatchers.Main) {
                    modelInfoTv.text = getString(R.string.local_test_load_failed)
                    loadModelFailed()
                }
                null
            } ?: return@launch

            // Runs on this IO coroutine; loadModel itself switches to Main to report the result.
            loadModel(modelFile.path)
        }
    }

    private fun loadDownloadedModel() {
        // A missing key, a blank value or a file that no longer exists stops here with a toast.
        val prefs = getSharedPreferences("llm_model_prefs", MODE_PRIVATE)
        val modelPath = prefs.getString("model_path", null)
        if (modelPath.isNullOrBlank() || !File(modelPath).exists()) {
            Toast.makeText(this, R.string.local_test_no_downloaded_model, Toast.LENGTH_SHORT).show()
            return
        }

        modelInfoTv.text = getString(R.string.local_test_loading_model)
        // No metadata or copy step is needed, since the stored path already points to a local
        // file.
        lifecycleScope.launch(Dispatchers.IO) {
            loadModel(modelPath)
        }
    }

    /** Copies the model into the app's models directory unless a file with that name already exists. */
    private suspend fun ensureModelFile(fileName: String, input: InputStream): File {
        return withContext(Dispatchers.IO) {
            val dir = ensureModelsDirectory()
            // Only the last path segment of the name is used, so a name such as "a/b" is stored as
            // "b" directly inside the models directory.
            val target = File(dir, File(fileName).name)
            if (target.exists()) {
                target
            } else {
                // The copying status is shown only when a copy actually happens, not when an
                // existing file is reused.
                withContext(Dispatchers.Main) { showCopyingStatus() }
                try {
                    target.outputStream().use { output ->
                        input.copyTo(output)
                    }
                } catch (e: IOException) {
                    // A partial copy is removed so the exists check above does not later treat a
                    // truncated file as the model.
                    target.delete()
                    throw e
                }
                target
            }
        }
    }

    private suspend fun loadModel(modelPath: String) {
        withContext(Dispatchers.IO) {
            try {
                // Any exception from the engine, not just IOException, is reported as a load
                // failure on the main thread.
                engine.loadModel(modelPath)
                withContext(Dispatchers.Main) { loadModelReady(modelPath) }
            } catch (e: Exception) {
                Log.e(TAG, "Load model failed", e)
                withContext(Dispatchers.Main) {
                    // Reset so that send and auto mode stay blocked after a failed load that
                    // follows an earlier success.
                    isModelReady = false
                    modelInfoTv.text = getString(R.string.local_test_load_failed)
                    loadModelFailed()
                }
            }
        }
    }

    private fun handleUserInput() {
        val userMsg = userInputEt.text.toString()

        // Only a truly empty field is rejected; whitespace-only text is sent as is.
        if (userMsg.isEmpty()) {
            Toast.makeText(this, R.string.local_test_input_empty, Toast.LENGTH_SHORT).show()
        } else {
            userInputEt.text = null
            userInputEt.isEnabled = false
            sendBtn.isEnabled = false

            messages.add(
                LocalTestMessage(
                    id = UUID.randomUUID().toString(),
                    content = userMsg,
                    isUser = true
                )
            )

            // Cleared before adding the assistant placeholder, which therefore starts with an
            // empty string.
            lastAssistantMsg.clear()
            messages.add(
                LocalTestMessage(
                    id = UUID.randomUUID().toString(),
                    content = lastAssistantMsg.toString(),
                    isUser = false
                )
            )
            // The user message and the placeholder were appended together; with 4 items before,
            // the list now has 6, so the range starts at index 4 with count 2.
            messageAdapter.notifyItemRangeInserted(messages.size - 2, 2)

            // Kept in generationJob so onStop can cancel the stream.
            generationJob = lifecycleScope.launch(Dispatchers.Default) {
                // Set directly rather than through tryStartGenerating, so the auto loop sees this
                // reply in progress and waits.
                isGenerating = true
                engine.sendUserPrompt(userMsg)
                    .onCompletion {
                        isGenerating = false
                        runOnUiThread {
                            userInputEt.isEnabled = true
                            sendBtn.isEnabled = true
                        }
                    }.collect { token ->
                        // Stream tokens into the last (assistant) message
                        withContext(Dispatchers.Main) {
                            lastAssistantMsg.append(token)
                            // The placeholder is expected to be the last item; each token replaces
                            // it with a new entry keeping the same id, so the adapter updates one
                            // row.
                            val index = messages.size - 1
                            messages[index] = LocalTestMessage(
                                id = messages[index].id,
                                content = lastAssistantMsg.toString(),
                                isUser = false
                            )
                            messageAdapter.notifyItemChanged(index)
                        }
                    }
            }
        }
    }

    private fun toggleAutoDanmaku() {
        // Flipped first; if no model is loaded it is flipped back, keeping the button text and the
        // flag in step.
        isAutoRunning = !isAutoRunning
        if (isAutoRunning) {
            if (!isModelReady) {
                Toast.makeText(this, R.string.local_test_model_first, Toast.LENGTH_SHORT).show()
                isAutoRunning = false
                return
            }
            autoBtn.setText(R.string.local_test_auto_stop)
            startAutoDanmakuLoop()
        } else {
            autoBtn.setText(R.string.local_test_auto_start)
            autoJob?.cancel()
        }
    }

    private fun startAutoDanmakuLoop() {
        // Cancels any earlier loop so a restart from onStart cannot leave two loops running.
        autoJob?.cancel()
        autoJob = lifecycleScope.launch(Dispatchers.Default) {
            // Ends when the job is cancelled or auto mode is turned off; the delays below are the
            // points where cancellation takes effect.
            while (isActive && isAutoRunning) {
                if (isGenerating) {
                    delay(AUTO_POLL_INTERVAL_MS)
                    continue
                }
                val content = withContext(Dispatchers.Main) {
                    // Every message, user and assistant alike, becomes one line of the prompt
                    // content.
                    messages.joinToString("\n") { it.content }
                }
                val prompt = buildPrompt(content)
                val reply = generateResponse(prompt)
                // An empty string means the engine was busy or failed, so nothing is posted, but
                // the 5000 ms wait still applies.
                if (reply.isNotBlank()) {
                    withContext(Dispatchers.Main) { postAutoDanmaku(reply) }
                }
                delay(AUTO_DANMAKU_INTERVAL_MS)
            }
        }
    }

    private fun buildPrompt(content: String): String {
        // A blank template falls back to the default resource. For example, template "Comment on:
        // {{content}}" with content " hi \n" gives "Comment on: hi". A template without the token
        // gets a blank line and the untrimmed content appended instead.
        val template = promptTemplate.ifBlank { getString(R.string.local_test_prompt_default) }
        return if (template.contains(CONTENT_PLACEHOLDER)) {
            template.replace(CONTENT_PLACEHOLDER, content.trim())
        } else {
            "$template\n\n$content"
        }
    }

    private suspend fun generateResponse(prompt: String): String {
        return try {
            // Returns before touching isGenerating when another generation holds it, so that
            // owner's flag is left alone.
            if (!tryStartGenerating()) return ""
            val builder = StringBuilder()
            engine.sendUserPrompt(prompt)
                .onCompletion { isGenerating = false }
                .collect { token -> builder.append(token) }
            builder.toString().trim()
        } catch (e: Exception) {
            // Resets the flag again in case the exception came from sendUserPrompt itself, before
            // onCompletion was attached.
            isGenerating = false
            Log.e(TAG, "Auto danmaku generation failed", e)
            ""
        }
    }

    /**
     * Synchronizes on the activity so the check and the set happen as one step with respect to
     * other callers of this method.
     */
    private fun tryStartGenerating(): Boolean = synchronized(this) {
        if (isGenerating) false else { isGenerating = true; true }
    }

    private fun ensureModelsDirectory(): File {
        return File(filesDir, DIRECTORY_MODELS).also {
            // A plain file occupying the models name is removed so the directory can be created in
            // its place.
            if (it.exists() && !it.isDirectory) {
                it.delete()
            }
            if (!it.exists()) {
                it.mkdir()
            }
        }
    }

    /**
     * 将模型回复作为一条弹幕发布到弹幕层。
     */
    internal fun postAutoDanmaku(response: String) {
        danmakuOverlay.postDanmaku(response)
    }

    /**
     * 当前用户输入内容快照；输入为空白时使用默认内容。
     */
    internal fun contentSnapshot(): String {
        // Whitespace-only input counts as empty and yields the default content string.
        return userInputEt.text.toString().takeIf { it.isNotBlank() }
            ?: getString(R.string.local_test_default_content)
    }

    internal fun enableInputControls() {
        userInputEt.isEnabled = true
        sendBtn.isEnabled = true
    }

    /**
     * 模型加载失败：按钮可重新选择或使用已下载。
     */
    internal fun loadModelFailed() {
        selectModelBtn.isEnabled = true
        useDownloadedBtn.isEnabled = true
        Toast.makeText(this, R.string.local_test_load_failed, Toast.LENGTH_SHORT).show()
    }

    /**
     * 模型加载成功：启用选择模型、使用已下载和发送按钮，并显示已加载的模型路径。
     */
    internal fun loadModelReady(path: String) {
        isModelReady = true
        selectModelBtn.isEnabled = true
        useDownloadedBtn.isEnabled = true
        sendBtn.isEnabled = true
        // The model path is formatted into the loaded message.
        modelInfoTv.text = getString(R.string.local_test_loaded, path)
    }

    internal fun showCopyingStatus() {
        modelInfoTv.text = getString(R.string.local_test_copying)
    }

    internal fun showModelMetadata(metadata: GgufMetadata) {
        // Shows the metadata object's toString output in the info view.
        modelInfoTv.text = metadata.toString()
    }

    internal fun showParseFailed() {
        selectModelBtn.isEnabled = true
        modelInfoTv.text = getString(R.string.local_test_parse_failed)
    }

    override fun onStart() {
        super.onStart()
        // Resumes the loop cancelled in onStop when auto mode was still on.
        if (isAutoRunning) startAutoDanmakuLoop()
    }

    override fun onStop() {
        // Cancelling stops token streaming; the flows' onCompletion handlers then clear
        // isGenerating and, for chat, re-enable input.
        generationJob?.cancel()
        autoJob?.cancel()
        super.onStop()
    }

    override fun onDestroy() {
        // The engine may not be assigned yet if the activity closes before the onCreate coroutine
        // finishes.
        if (::engine.isInitialized) engine.destroy()
        super.onDestroy()
    }
}
