/*
 * Runs a chat screen in which a language-model assistant interviews the user over several turns,
 * then turns the conversation into a personality intro and share code for a clone. Every sent
 * message goes into the shared messages list, which is then flattened together with a fixed system
 * prompt into one text prompt, and the model's reply is appended to the same list. After every
 * append, the list view is refreshed and the generate button's visibility is recomputed.
 * Generating summarizes the chat, saves the clone to the server when a token exists, stores it
 * locally when a userId exists, and opens the result screen.
 */
package com.example.danmaku.app.ui.danmaku

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.QwenChatRepository
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.data.model.UpsertAiCloneRequest
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.ui.main.LLMChatMessage
import com.example.danmaku.app.ui.main.LLMChatMessageAdapter
import com.example.danmaku.app.utils.ClonePreferences
import com.example.danmaku.app.utils.FixedToast
import kotlinx.coroutines.launch

/**
 * 叠叠社：通过聊天帮用户捏分身，捏好后生成分享码。
 */
class AiCloneChatActivity : BaseActivity() {

    private lateinit var rvMessages: RecyclerView
    private lateinit var etInput: EditText
    private lateinit var btnSend: ImageView
    private lateinit var layoutLoadingBubble: LinearLayout
    private lateinit var adapter: LLMChatMessageAdapter
    /**
     * Handed to the adapter at construction and only ever appended to in this class, which is what
     * lets notifyListChanged report a single insert at the last index; callQwenWithContext and
     * startGenerateClone also read it.
     */
    private val messages = mutableListOf<LLMChatMessage>()
    /**
     * One repository instance serves both the per-turn reply calls and the final personality
     * summary.
     */
    private val qwenChatRepository = QwenChatRepository()

    /** 至少两条用户消息后显示，点击后生成分身并进入结果页 */
    private var btnGenerateClone: TextView? = null
    /** 导航栏显示的名字 */
    private var tvNavName: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_ai_clone_chat)
        // The resize mode is set alongside the manual IME padding in applyKeyboardInsetsToRoot;
        // the suppression only silences the deprecation warning.
        @Suppress("DEPRECATION")
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        initViews()
        // Must run after initViews, because appending the opening message touches the lateinit
        // adapter and rvMessages.
        initChat()
        updateNavForShareCode()
        applyKeyboardInsetsToRoot()
    }

    /** 把系统栏和键盘的 insets 作为内边距应用到根布局的第一个子 View */
    private fun applyKeyboardInsetsToRoot() {
        // Deferred with post so the lookup runs after the current setup; if content or its first
        // child is missing, no insets are applied.
        window.decorView.post {
            val content = window.decorView.findViewById<android.view.View>(android.R.id.content) ?: return@post
            val contentGroup = content as? android.view.ViewGroup
            val topView = contentGroup?.getChildAt(0) ?: return@post
            ViewCompat.setOnApplyWindowInsetsListener(topView) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
                // Bottom padding adds the keyboard height to the bottom system bar, e.g. a 48px
                // bar and a 900px keyboard give 948px.
                v.setPadding(
                    systemBars.left,
                    systemBars.top,
                    systemBars.right,
                    systemBars.bottom + ime.bottom
                )
                // Insets are returned unconsumed so child views still receive them.
                insets
            }
            // Forces an immediate dispatch so the padding applies without waiting for the next
            // inset change.
            ViewCompat.requestApplyInsets(topView)
        }
    }

    private fun initViews() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        rvMessages = findViewById(R.id.rv_messages)
        etInput = findViewById(R.id.et_input)
        btnSend = findViewById(R.id.btn_send)
        layoutLoadingBubble = findViewById(R.id.layout_loading_bubble)
        btnGenerateClone = findViewById(R.id.btn_generate_clone)
        tvNavName = findViewById(R.id.tv_nav_name)

        // The list starts at the top; notifyListChanged scrolls to the newest item instead.
        rvMessages.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = false }
        adapter = LLMChatMessageAdapter(messages)
        rvMessages.adapter = adapter

        // Runs asynchronously; until it finishes, the adapter keeps its own default avatar.
        loadUserAvatarForAdapter()

        btnSend.setOnClickListener {
            // Whitespace-only input shows a toast and sends nothing; the trimmed text is what gets
            // stored and sent.
            val text = etInput.text.toString().trim()
            if (text.isEmpty()) {
                FixedToast.showShort(this, "请输入内容")
                return@setOnClickListener
            }
            sendUserMessage(text)
        }

        btnGenerateClone?.setOnClickListener { startGenerateClone() }

        rvMessages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Starting a drag on the list dismisses the keyboard.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard()
                }
            }
        })
    }

    private fun hideKeyboard() {
        etInput.clearFocus()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(etInput.windowToken, 0)
    }

    /**
     * 导航栏：带有 chat_with_clone_name 时显示该名字；来自分享码时显示已加载的分身名字；否则为"叠叠社"。
     */
    private fun updateNavForShareCode() {
        // An explicit non-empty chat name takes precedence over the share-code flag.
        val fromChatName = intent.getStringExtra("chat_with_clone_name")
        if (!fromChatName.isNullOrEmpty()) {
            tvNavName?.text = fromChatName
            return
        }
        val fromShare = intent.getBooleanExtra("from_share_code", false)
        if (fromShare) {
            // Falls back to a fixed label when no loaded clone name is stored.
            val loadedCloneName = ClonePreferences.getLoadedCloneName(this) ?: "来自分享的分身"
            tvNavName?.text = loadedCloneName
        } else {
            tvNavName?.text = "叠叠社"
        }
    }

    private fun loadUserAvatarForAdapter() {
        lifecycleScope.launch {
            val repo = UserInfoRepositorySingleton.getInstance(applicationContext)
            // Makes a network call only when a cached user has a non-blank token, and replaces the
            // avatar only when the returned icon is non-blank.
            repo.currentUser.value?.let { localUser ->
                val token = localUser.token
                if (!token.isNullOrBlank()) {
                    repo.fetchUserInfoApi(token)?.let { apiInfo ->
                        if (!apiInfo.icon.isNullOrBlank()) {
                            adapter.setUserAvatarUrl(apiInfo.icon)
                        }
                    }
                }
            }
        }
    }

    /**
     * The greeting is an assistant message, so it appears in the prompt transcript and in
     * assistantTurns but never counts toward the user-turn threshold.
     */
    private fun initChat() {
        // 开场白：引出第一个定制问题
        appendAssistantMessage(
            """
            嗨！我是叠叠社～ 我们聊几句，我就能帮你捏一个「说话像你」的分身，到时候朋友在桌面就能看到你的分身发弹幕。

            先来第一个——你朋友发了条朋友圈说「今天又加班到12点」，你会怎么回？可以选一个或自己说一句～
            比如：抱抱 / 笑死，又卷 / 早点睡，别猝死 / 或者你平时的说法～
            """.trimIndent()
        )
    }

    private fun sendUserMessage(text: String) {
        // The user message is appended first so the transcript built in callQwenWithContext
        // already contains it.
        appendUserMessage(text)
        etInput.setText("")
        callQwenWithContext()
    }

    /** 把当前 messages 拼成「用户/叠叠社」对话，调千问取下一句 */
    private fun callQwenWithContext() {
        val systemPrompt = buildString {
            append("你是「叠叠社」，正在用聊天帮用户「捏」一个说话像他的弹幕分身。全程 5～8 轮对话、约 2 分钟内完成。\n")
            append("【重要】绝对不能像问卷或注册表单，每一轮都要像在跟朋友唠嗑，不要列一二三四、不要「请回答以下问题」。\n\n")
            append("采集分三层（按顺序，但自然过渡）：\n")
            append("第一层（最重要，约 2～3 轮）：说话风格——决定分身听起来像不像本人。不要直接问「你说话风格是什么」，而是用场景让用户展示。例如：\n")
            append("- 已问：朋友朋友圈「今天又加班到12点」你怎么回？\n")
            append("- 下一题可以是：朋友打游戏输了发「我不玩了」，你会说啥？\n")
            append("根据用户回答判断风格（毒舌/暖心/段子手/冷幽默等），并在当轮立刻用那种风格回一句反馈，让用户觉得好玩。例如用户偏毒舌，你就用毒舌口吻回：「行，你这分身出去估计要被人拉黑」；用户暖心你就用暖心口吻回一句。\n\n")
            append("第二层（约 1 轮）：兴趣和日常。问「平时用电脑主要干嘛——打游戏、写代码、追剧、摸鱼？」多选或一句话就行，不用深入。\n\n")
            append("第三层（约 1～2 轮，可简短）：称呼与口癖。问「你希望你的分身叫什么名字？」以及「有没有口头禅或常用表情？」选填即可，不填也有默认。\n\n")
            append("规则：每轮只推进一个点，有即时反馈；回复控制在 1～3 句，不要长段；当风格+兴趣+（可选）称呼都聊到时，可以说「差不多了，给你捏好了～」或类似话术，暗示用户可以点「生成分身」。\n")
        }
        // Prompt layout: the system prompt, a separator, one labeled line per message in order,
        // then an open assistant label so the model continues as the assistant. After the greeting
        // and one user reply, that gives two transcript lines plus the trailing label.
        val conversationContext = buildString {
            append(systemPrompt)
            append("\n\n---\n当前对话：\n\n")
            for (message in messages) {
                if (message.isUser) {
                    append("用户：").append(message.content).append('\n')
                } else {
                    append("叠叠社：").append(message.content).append('\n')
                }
            }
            append("\n叠叠社：")
        }
        // Disables btnSend until finally runs, so that button cannot start a second request while
        // one is pending.
        showLoading(true)
        lifecycleScope.launch {
            try {
                val reply = qwenChatRepository.chatOnce(conversationContext)
                // A blank reply is replaced with a fixed nudge, so every successful call adds
                // exactly one assistant message.
                appendAssistantMessage(if (reply.isNotBlank()) reply else "再说两句呗，我好多学学你～")
            } catch (e: Exception) {
                FixedToast.showShort(this@AiCloneChatActivity, "聊天出错：${e.message ?: "未知错误"}")
            } finally {
                showLoading(false)
            }
        }
    }

    private fun appendUserMessage(text: String) {
        messages.add(
            LLMChatMessage(
                id = System.currentTimeMillis().toString() + "_user",
                content = text,
                isUser = true
            )
        )
        notifyListChanged()
    }

    private fun appendAssistantMessage(text: String) {
        messages.add(
            LLMChatMessage(
                id = System.currentTimeMillis().toString() + "_assistant",
                content = text,
                isUser = false
            )
        )
        notifyListChanged()
    }

    private fun notifyListChanged() {
        // Only the newly added last item is announced, which matches the append-only use of
        // messages.
        adapter.notifyItemInserted(messages.size - 1)
        rvMessages.scrollToPosition(messages.size - 1)
        // 至少 2 条用户消息后再显示生成分身按钮
        val userTurnCount = messages.count { it.isUser }
        btnGenerateClone?.visibility = if (userTurnCount >= 2) View.VISIBLE else View.GONE
    }

    private fun showLoading(show: Boolean) {
        layoutLoadingBubble.visibility = if (show) View.VISIBLE else View.GONE
        btnSend.isEnabled = !show
        btnSend.alpha = if (show) 0.4f else 1f
    }

    /**
     * 生成人格介绍与分享码，已登录时保存到服务器，再打开结果页。
     */
    private fun startGenerateClone() {
        // Messages are split by role; assistantTurns includes the opening greeting.
        val userTurns = messages.filter { it.isUser }.map { it.content }
        val assistantTurns = messages.filter { !it.isUser }.map { it.content }
        if (userTurns.isEmpty()) {
            FixedToast.showShort(this, "请先聊几句再生成分身")
            return
        }
        // A locally generated code is the fallback whenever the server does not supply one.
        val shareCode = ClonePreferences.generateShareCode()
        showGeneratingClone(true)
        lifecycleScope.launch {
            var intro: String
            try {
                intro = qwenChatRepository.summarizePersonalityFromChat(userTurns, assistantTurns)
            } catch (e: Exception) {
                Log.e("AiCloneChat", "千问总结性格失败", e)
                FixedToast.showShort(this@AiCloneChatActivity, "性格总结失败，使用默认介绍")
                intro = "这是一个通过聊天了解的专属AI分身～"
            }

            // 读取用户信息，作为后端保存字段来源
            val repo = UserInfoRepositorySingleton.getInstance(applicationContext)
            val currentUser = repo.currentUser.value
            val token = currentUser?.token
            val userId = currentUser?.userId

            // Profile data is fetched only with a non-blank token; otherwise every derived field
            // uses its fallback.
            val apiUser = if (!token.isNullOrBlank()) repo.fetchUserInfoApi(token) else null
            val nickname = apiUser?.nickname?.trim().orEmpty().ifBlank { "用户" }
            val cloneName = "${nickname}的分身"
            // Keeps only ASCII letters, digits and CJK ideographs, e.g. "Ann_99!" becomes
            // "@Ann99"; a nickname made only of symbols yields "@".
            val cloneUsername = "@${nickname.replace("[^a-zA-Z0-9\\u4e00-\\u9fa5]".toRegex(), "")}"
            val userAvatarUrl = apiUser?.icon
            // Any gender value other than the two accepted strings becomes null.
            val cloneSex = apiUser?.gender?.takeIf { it == "男" || it == "女" }

            // 保存分身到服务器；成功后回读，以服务器返回的分享码为准
            var finalShareCode = shareCode
            if (!token.isNullOrBlank()) {
                val upsertReq = UpsertAiCloneRequest(
                    cloneName = cloneName,
                    intro = intro,
                    cloneAvatar = userAvatarUrl,
                    sex = cloneSex
                )
                // The server code replaces the local one only if the upsert succeeds, the
                // read-back returns code 200, and its shareCode is non-blank.
                if (repo.upsertUserAiClone(token, upsertReq) is Result.Success) {
                    val getRes = repo.getUserAiClone(token)
                    if (getRes != null && getRes.code == 200) {
                        val apiCode = getRes.data?.shareCode.orEmpty()
                        if (apiCode.isNotBlank()) {
                            finalShareCode = apiCode
                        }
                    }
                }
            }

            // Local save and role sync need a userId; without one, the result screen still opens
            // with the same values.
            if (!userId.isNullOrBlank()) {
                ClonePreferences.saveMyClone(
                    this@AiCloneChatActivity,
                    cloneName,
                    cloneUsername,
                    intro,
                    finalShareCode,
                    cloneSex,
                    userId
                )
                // 同步到分身角色数据
                ClonePreferences.syncMyCloneToRole(
                    this@AiCloneChatActivity,
                    cloneName,
                    cloneUsername,
                    intro,
                    finalShareCode,
                    userAvatarUrl,
                    cloneSex
                )
            }

            showGeneratingClone(false)
            FixedToast.showShort(this@AiCloneChatActivity, "分身已生成")
            startActivity(Intent(this@AiCloneChatActivity, AiCloneResultActivity::class.java).apply {
                putExtra("clone_name", cloneName)
                putExtra("clone_username", cloneUsername)
                putExtra("clone_intro", intro)
                putExtra("share_code", finalShareCode)
                putExtra("user_avatar_url", userAvatarUrl)
                putExtra("clone_sex", cloneSex)
            })
            // Finishing removes the chat screen, so back from the result screen does not return to
            // it.
            finish()
        }
    }

    private fun showGeneratingClone(show: Boolean) {
        // The button is made unclickable and dimmed rather than disabled; only the show case also
        // shows a progress toast.
        btnGenerateClone?.isClickable = !show
        btnGenerateClone?.alpha = if (show) 0.6f else 1f
        if (show) FixedToast.showShort(this, "正在总结性格…")
    }
}
