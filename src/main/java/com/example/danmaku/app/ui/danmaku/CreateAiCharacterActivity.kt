/*
 * Turns user keywords into AI-generated characters and lets the user add each one to a chosen
 * group. A click on the quick-generate button streams a response from AiCharacterService on the IO
 * dispatcher, buffers it, then parses the text on the main thread as a JSON array of character
 * objects. Those objects fill a RecyclerView through GeneratedCharacterAdapter. Checking a row
 * stores the character through RolePromptManager and shows a fading banner near the top, and
 * unchecking removes it. A three-value State field and the show*State methods decide which widgets
 * are visible and whether a click starts a new generation, and every failure path returns to
 * DEFAULT.
 */
package com.example.danmaku.app.ui.danmaku

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.danmaku.R
import com.example.danmaku.app.data.api.AiCharacterService
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.PointLogHelper
import com.example.danmaku.app.utils.RolePromptManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the current group name, the last generated list and the state, so the adapter can be
 * rebuilt whenever the list or the group changes.
 */
class CreateAiCharacterActivity : BaseActivity() {
    
    companion object {
        /**
         * Log tag for the save, remove and generation failures below.
         */
        private const val TAG = "CreateAiCharacter"
    }
    
    // UI组件
    private lateinit var etCharacterInput: EditText
    private lateinit var btnQuickGenerate: LinearLayout
    private lateinit var btnGenerating: LinearLayout
    private lateinit var ivGeneratingAnimation: ImageView
    private lateinit var llDefaultButtons: LinearLayout
    private lateinit var rvCharacterList: RecyclerView
    private lateinit var tvGroupName: TextView
    private lateinit var llGroupSelector: LinearLayout
    private lateinit var llGroupSelectorContainer: LinearLayout
    
    // 数据
    private var generatedCharacters = listOf<JSONObject>()
    /**
     * Group passed to each new adapter and shown in tvGroupName; showCompletedState resets it to
     * this same default for every new batch.
     */
    private var selectedGroupName = "默认分组"
    /**
     * Names of the checked characters, kept as a set, so two characters with the same name share
     * one entry; displayCharacterList clears it for each new list.
     */
    private val selectedCharacters = mutableSetOf<String>()
    
    // 状态管理
    private enum class State {
        DEFAULT,    // 默认状态：空输入框，显示默认按钮
        LOADING,    // 加载状态：显示生成中动画，禁用输入框
        COMPLETED   // 完成状态：显示角色列表
    }
    
    /**
     * Read by the quick-generate click handler, which ignores clicks while this is LOADING.
     */
    private var currentState = State.DEFAULT
    /**
     * Replaced by a new adapter rather than updated in place, both after generation and after a
     * group change.
     */
    private lateinit var characterAdapter: GeneratedCharacterAdapter
    
    // 分组选择启动器
    private val selectGroupLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Reads the extra under the same key that is sent to SelectGroupActivity; a null value
            // leaves the current group and adapter untouched.
            val groupName = result.data?.getStringExtra("selected_group")
            if (groupName != null) {
                selectedGroupName = groupName
                tvGroupName.text = selectedGroupName
                // 更新适配器的分组名称
                characterAdapter = GeneratedCharacterAdapter(
                    generatedCharacters.toMutableList(),
                    selectedGroupName
                ) { character, isSelected, operationType ->
                    handleCharacterToggle(character, isSelected, operationType)
                }
                // The new adapter is built from generatedCharacters, so rows now carry the new
                // group name, while selectedCharacters is not cleared by this rebuild; the
                // adapter's third callback argument is forwarded as the group name.
                rvCharacterList.adapter = characterAdapter
            }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_create_ai_character)
        
        // Must run after setContentView, because every findViewById in initViews needs the
        // inflated layout.
        initViews()
    }
    
    private fun initViews() {
        // 返回按钮
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        
        // 初始化视图
        etCharacterInput = findViewById(R.id.et_character_input)
        btnQuickGenerate = findViewById(R.id.btn_quick_generate)
        btnGenerating = findViewById(R.id.btn_generating)
        ivGeneratingAnimation = findViewById(R.id.iv_generating_animation)
        llDefaultButtons = findViewById(R.id.ll_default_buttons)
        rvCharacterList = findViewById(R.id.rv_character_list)
        tvGroupName = findViewById(R.id.tv_group_name)
        llGroupSelector = findViewById(R.id.ll_group_selector)
        llGroupSelectorContainer = findViewById(R.id.ll_group_selector_container)
        
        // 设置RecyclerView
        rvCharacterList.layoutManager = LinearLayoutManager(this)
        // Starts with an empty list, so the RecyclerView has an adapter before any generation has
        // run.
        characterAdapter = GeneratedCharacterAdapter(
            mutableListOf(),
            selectedGroupName
        ) { character, isSelected, groupName ->
            handleCharacterToggle(character, isSelected, groupName)
        }
        rvCharacterList.adapter = characterAdapter
        
        // 快速生成按钮点击
        btnQuickGenerate.setOnClickListener {
            when (currentState) {
                State.DEFAULT, State.COMPLETED -> {
                    // Trimming means input made only of spaces counts as empty and is rejected
                    // with a toast.
                    val keywords = etCharacterInput.text.toString().trim()
                    if (keywords.isEmpty()) {
                        FixedToast.showShort(this, "请输入角色关键词")
                        return@setOnClickListener
                    }
                    // COMPLETED is handled like DEFAULT, so the user can generate a new batch,
                    // which replaces the shown list.
                    generateCharacter(keywords)
                }
                State.LOADING -> {
                    // 生成中时不响应点击
                }
            }
        }
        
        // 分组选择按钮点击
        llGroupSelector.setOnClickListener {
            // Sends the current group so the picker knows the present choice; the answer comes
            // back through selectGroupLauncher.
            val intent = Intent(this, SelectGroupActivity::class.java)
            intent.putExtra("selected_group", selectedGroupName)
            selectGroupLauncher.launch(intent)
        }
        
        // 初始状态：默认
        showDefaultState()
    }
    
    /**
     * 处理角色复选框切换
     */
    private fun handleCharacterToggle(
        character: JSONObject,
        isSelected: Boolean,
        groupName: String
    ) {
        // A missing name becomes an empty string, and that string is still used as the key for the
        // set and for the removal call.
        val characterName = character.optString("name", "")
        
        if (isSelected) {
            // 勾选时：添加到分组并启用
            selectedCharacters.add(characterName)
            // Saving happens before the banner is shown; a failed save is only logged, so the
            // banner still appears.
            saveCharacterToGroup(character, groupName)
            
            // 显示顶部Toast通知
            val imageUrl = character.optString("imageUrl", "")
            showTopToastNotification(characterName, groupName, imageUrl)
        } else {
            // 取消勾选时：从分组移除并取消启用
            selectedCharacters.remove(characterName)
            // Removal uses only the name, so the group the character was saved under plays no part
            // here.
            removeCharacterFromGroup(characterName)
        }
    }
    
    /**
     * 从分组移除角色（取消勾选时）
     */
    private fun removeCharacterFromGroup(characterName: String) {
        // Exceptions are logged and swallowed, so the checkbox keeps its new state even if storage
        // fails.
        try {
            // 从自定义角色中移除
            RolePromptManager.removeCustomCharacter(this, characterName)
            
            // 取消启用角色
            RolePromptManager.setCharacterEnabled(this, characterName, false)
            
            Log.d(TAG, "已移除角色: $characterName")
        } catch (e: Exception) {
            Log.e(TAG, "移除角色失败", e)
        }
    }
    
    /**
     * 保存角色到分组（勾选时）
     */
    private fun saveCharacterToGroup(character: JSONObject, groupName: String) {
        try {
            // 将分组显示名称转换为原始分组名称用于存储
            val originalGroupName = RolePromptManager.getOriginalGroupName(this, groupName)
            
            // 创建角色对象副本，注意：JSONObject的put会改变对象本身，所以需要创建副本
            val characterWithGroup = JSONObject(character.toString())
            // The group is written under the key "gameName" on the copy only, so the objects in
            // generatedCharacters stay unchanged.
            characterWithGroup.put("gameName", originalGroupName)
            
            // 追加到自定义角色列表
            val characterArray = org.json.JSONArray()
            // appendCustom receives a JSON array string, so the single character is wrapped in a
            // one-element array.
            characterArray.put(characterWithGroup)
            RolePromptManager.appendCustom(this, characterArray.toString())
            
            // 设置为默认启用
            val characterName = characterWithGroup.optString("name", "")
            // A character without a name is still appended but is not enabled.
            if (characterName.isNotEmpty()) {
                RolePromptManager.setCharacterEnabled(this, characterName, true)
            }
        } catch (e: Exception) {
            Log.e(TAG, "保存角色失败", e)
        }
    }
    
    /**
     * 显示顶部Toast通知
     */
    private fun showTopToastNotification(characterName: String, groupName: String, imageUrl: String) {
        // If the content view is missing, no banner is shown and nothing fails.
        val rootView = window.decorView.findViewById<ViewGroup>(android.R.id.content) ?: return
        // Uses the layout's root when it is a ConstraintLayout; otherwise the content FrameLayout
        // itself becomes the host.
        val mainView = rootView.getChildAt(0) as? ConstraintLayout ?: rootView
        
        // 移除已存在的提示容器
        mainView.findViewById<View>(R.id.top_toast_container)?.let {
            (it.parent as? ViewGroup)?.removeView(it)
        }

        val inflater = LayoutInflater.from(this)
        val toastView = inflater.inflate(R.layout.top_toast_notification, null)
        // This id lets the next call find and remove an earlier banner, so a quick second check
        // replaces it rather than stacking banners.
        toastView.id = R.id.top_toast_container

        val ivIcon = toastView.findViewById<ImageView>(R.id.iv_toast_icon)
        val tvMessage = toastView.findViewById<TextView>(R.id.tv_toast_message)
        
        // 设置圆形头像裁剪
        ivIcon.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: android.graphics.Outline) {
                // Uses the shorter side, so the clip is a circle even if the view is not square.
                val size = minOf(view.width, view.height)
                if (size > 0) {
                    outline.setOval(0, 0, size, size)
                } else {
                    // Before layout the width and height are 0, so a 28dp circle is used instead;
                    // at density 3 that is 84px.
                    val defaultSize = (28 * view.context.resources.displayMetrics.density).toInt()
                    outline.setOval(0, 0, defaultSize, defaultSize)
                }
            }
        }
        // Without this the outline only shapes shadows, and the icon would not be clipped to the
        // circle.
        ivIcon.clipToOutline = true
        
        // 加载角色图标
        if (imageUrl.isNotEmpty()) {
            // The same drawable serves as placeholder, error image and fallback for an empty URL,
            // so the icon is never blank.
            Glide.with(this)
                .load(imageUrl)
                .placeholder(R.drawable.toast)
                .error(R.drawable.toast)
                .circleCrop()
                .into(ivIcon)
        } else {
            ivIcon.setImageResource(R.drawable.toast)
        }
        
        // 构建带颜色的消息文本
        val fullText = "已添加${characterName}到${groupName}组"
        // Example: name "A" and group "默认分组" give the text "已添加A到默认分组组", with spans at 0–3, 3–4,
        // 4–5 and 5–10.
        val spannableString = SpannableString(fullText)
        
        // "已添加" 部分 - #FA8CBD
        val addText = "已添加"
        // The prefix opens the string, so this is always 0.
        val addStart = fullText.indexOf(addText)
        val addEnd = addStart + addText.length
        spannableString.setSpan(
            ForegroundColorSpan(Color.parseColor("#FA8CBD")),
            addStart,
            addEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        
        // 角色名称部分 - #2E2E2E（黑色）
        val nameStart = fullText.indexOf(characterName)
        // indexOf returns the first match; an empty name gives 0, which makes an empty span.
        val nameEnd = nameStart + characterName.length
        spannableString.setSpan(
            ForegroundColorSpan(Color.parseColor("#2E2E2E")),
            nameStart,
            nameEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        
        // "到" 部分 - #FA8CBD
        val toText = "到"
        // indexOf finds the first "到", which lies inside the name if the name contains that
        // character.
        val toStart = fullText.indexOf(toText)
        val toEnd = toStart + toText.length
        spannableString.setSpan(
            ForegroundColorSpan(Color.parseColor("#FA8CBD")),
            toStart,
            toEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        
        // 分组名称部分 - #FA8CBD
        val groupNameText = "${groupName}组"
        val groupNameStart = fullText.indexOf(groupNameText)
        val groupNameEnd = groupNameStart + groupNameText.length
        // groupNameText is built from the same parts as the end of fullText, so this search finds
        // it.
        if (groupNameStart >= 0) {
            spannableString.setSpan(
                ForegroundColorSpan(Color.parseColor("#FA8CBD")),
                groupNameStart,
                groupNameEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        
        tvMessage.text = spannableString

        // 创建布局参数 - 固定在屏幕顶部
        if (mainView is ConstraintLayout) {
            // Constrained to all four edges of the parent, so it is centred horizontally, and the
            // 0.04 bias places it 4% of the way down the free vertical space.
            val layoutParams: ConstraintLayout.LayoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                // 设置垂直偏移，使提示固定在顶部但有一定间距
                verticalBias = 0.04f
            }
            // 添加到主容器底部，确保显示在最顶层
            mainView.addView(toastView, layoutParams)
        } else {
            // 如果不是ConstraintLayout，使用FrameLayout包装
            val wrapper = android.widget.FrameLayout(this).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            val frameParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // Margin is 4% of the screen height, so on a 2400px-tall screen it is 96px.
                topMargin = (resources.displayMetrics.heightPixels * 0.04).toInt()
                gravity = android.view.Gravity.CENTER_HORIZONTAL
            }
            wrapper.addView(toastView, frameParams)
            // The full-size wrapper is added as the last child of the host, so it is drawn above
            // the views added earlier.
            mainView.addView(wrapper)
        }
        
        // 添加淡入淡出动画
        toastView.alpha = 0f
        // Fades in from fully transparent over 300ms.
        toastView.animate()
            .alpha(1f)
            .setDuration(300)
            .start()
        
        // 3秒后自动消失
        toastView.postDelayed({
            // Starts 3000ms after the banner is posted and fades out over 300ms, then detaches the
            // banner from its parent.
            toastView.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction {
                    (toastView.parent as? ViewGroup)?.removeView(toastView)
                }
                .start()
        }, 3000)
    }
    
    /**
     * 显示默认状态
     */
    fun showDefaultState() {
        // Also used as the return point for every failure or refusal in generateCharacter.
        currentState = State.DEFAULT
        
        // 显示默认按钮（快速生成）
        llDefaultButtons.visibility = View.VISIBLE
        btnGenerating.visibility = View.GONE
        ivGeneratingAnimation.visibility = View.GONE
        
        // 隐藏分组选择和角色列表
        llGroupSelectorContainer.visibility = View.GONE
        rvCharacterList.visibility = View.GONE
        
        // 启用输入框
        etCharacterInput.isEnabled = true
        // Restores the clickability and full opacity that a generation may have changed.
        btnQuickGenerate.isClickable = true
        btnQuickGenerate.alpha = 1.0f
    }
    
    /**
     * 显示加载状态
     */
    private fun showLoadingState() {
        // Setting LOADING first makes the click handler ignore quick-generate clicks until a
        // show*State call ends this state.
        currentState = State.LOADING
        
        // 隐藏默认按钮，显示生成中状态
        llDefaultButtons.visibility = View.GONE
        btnGenerating.visibility = View.VISIBLE
        ivGeneratingAnimation.visibility = View.VISIBLE
        
        // 隐藏分组选择和角色列表
        llGroupSelectorContainer.visibility = View.GONE
        rvCharacterList.visibility = View.GONE
        
        // 禁用输入框
        etCharacterInput.isEnabled = false
        // Only the "generating" indicator is dimmed and made non-clickable; the state check blocks
        // repeat generation.
        btnGenerating.isClickable = false
        btnGenerating.alpha = 0.7f
        
        // 加载生成中动画
        Glide.with(this).asGif().load(R.drawable.loading).into(ivGeneratingAnimation)
    }
    
    /**
     * 显示完成状态
     */
    fun showCompletedState(characters: List<JSONObject>) {
        // Called on the main thread from generateCharacter once the response parses to a non-empty
        // list.
        currentState = State.COMPLETED
        // Kept so that a later group change can rebuild the adapter from the same list.
        generatedCharacters = characters
        
        // 显示默认按钮
        llDefaultButtons.visibility = View.VISIBLE
        btnGenerating.visibility = View.GONE
        ivGeneratingAnimation.visibility = View.GONE
        
        // 显示分组选择和角色列表
        llGroupSelectorContainer.visibility = View.VISIBLE
        rvCharacterList.visibility = View.VISIBLE
        
        // 重置分组选择为默认值
        selectedGroupName = "默认分组"
        // The reset happens before displayCharacterList, so the new adapter gets the default
        // group.
        tvGroupName.text = selectedGroupName
        
        // 清空输入框
        etCharacterInput.setText("")
        // The input is cleared and gets a longer hint after the first batch.
        etCharacterInput.hint = "输入动漫名称、游戏作品或影视剧名称等快速生成多个角色\n可补充知角色的性格、背景经历、出处、说话口吻等"
        
        // 启用输入框和生成按钮
        etCharacterInput.isEnabled = true
        // Re-enables input so another batch can be requested straight away.
        btnQuickGenerate.isClickable = true
        btnQuickGenerate.alpha = 1.0f
        
        // 显示角色列表
        displayCharacterList(characters)
    }
    
    /**
     * 显示角色列表
     */
    private fun displayCharacterList(characters: List<JSONObject>) {
        // 清空之前的选择
        selectedCharacters.clear()
        
        // 更新适配器
        characterAdapter = GeneratedCharacterAdapter(
            characters.toMutableList(),
            selectedGroupName
        ) { character, isSelected, groupName ->
            handleCharacterToggle(character, isSelected, groupName)
        }
        // A new adapter replaces the old one, so the rows from the previous batch go away.
        rvCharacterList.adapter = characterAdapter
    }
    
    /**
     * 生成角色
     */
    private fun generateCharacter(keywords: String) {
        // Reports the prompt before any network work, so an attempt is logged even if it fails
        // later.
        PointLogHelper.reportSendPersonaPrompt(this, keywords)
        // 显示加载状态
        showLoadingState()
        
        // lifecycleScope ties the request to this activity, and the IO dispatcher keeps the stream
        // off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The stream callback appends each piece here; the buffer is read only after
                // generateCharactersStream has returned.
                val fullResponse = StringBuilder()
                
                // 流式生成
                val streamResult = AiCharacterService("YOUR_APP_ID").generateCharactersStream(
                    "cn",
                    run {
                        // Saved style samples are added to the prompt only when they are non-blank
                        // and are not the literal empty array "[]".
                        val styleSamples = RolePromptManager.getStyleSamples(this@CreateAiCharacterActivity)
                        if (styleSamples.isNotBlank() && styleSamples != "[]") {
                            "$keywords\n\n角色风格样例（仅作参考，务必输出纯JSON数组）：\n$styleSamples"
                        } else {
                            keywords
                        }
                    }
                ) { partial ->
                    // 实时更新（流式）- 累积所有部分响应
                    fullResponse.append(partial)
                }
                
                // Parsing and every UI change happen on the main thread, because views are touched
                // here.
                withContext(Dispatchers.Main) {
                    // The Result's own value is ignored; the character list comes from the
                    // buffered stream text.
                    streamResult.onSuccess { character ->
                        try {
                            // 使用累积的完整响应解析角色列表（JSON数组）
                            val content = fullResponse.toString().trim()
                            
                            // 检查是否包含特定文本
                            if (content.contains("这个话题不太合适呢")) {
                                // The refusal phrase is checked before parsing, so a refusal gets
                                // a friendly toast rather than a parse error.
                                FixedToast.showShort(this@CreateAiCharacterActivity, "这个话题不太合适呢，我们聊点别的吧~")
                                showDefaultState()
                                return@onSuccess
                            }
                            
                            // Throws if the text is not a bare JSON array, for example when prose
                            // or a code fence surrounds it; the catch below then shows the parse
                            // error.
                            val characterArray = JSONArray(content)
                            val charactersList = mutableListOf<JSONObject>()
                            // getJSONObject throws if any element is not an object, so one bad
                            // entry discards the whole batch.
                            for (i in 0 until characterArray.length()) {
                                charactersList.add(characterArray.getJSONObject(i))
                            }
                            
                            if (charactersList.isNotEmpty()) {
                                // 构建角色人设信息：名称和人设
                                val personaInfo = charactersList.joinToString("; ") { char ->
                                    val name = char.optString("name", "")
                                    // Builds the report string, for example
                                    // "name:A,personality:calm; name:B,personality:shy".
                                    val personality = char.optString("personality", "")
                                    "name:$name,personality:$personality"
                                }
                                PointLogHelper.reportReplyPersona(this@CreateAiCharacterActivity, personaInfo)
                                // Only a non-empty, fully parsed list reaches the completed state.
                                showCompletedState(charactersList)
                            } else {
                                // A valid but empty array counts as a failure and returns to the
                                // default state.
                                FixedToast.showShort(this@CreateAiCharacterActivity, "生成的角色列表为空")
                                showDefaultState()
                            }
                        } catch (e: Exception) {
                            // Catches JSON and other errors from the success branch; the exception
                            // message is shown to the user.
                            Log.e(TAG, "解析生成结果失败", e)
                            FixedToast.showShort(this@CreateAiCharacterActivity, "解析生成结果失败: ${e.message}")
                            showDefaultState()
                        }
                    }.onFailure { exception ->
                        FixedToast.showShort(this@CreateAiCharacterActivity, exception.message ?: "生成角色失败")
                        // A failed Result uses its exception's message, or a generic text when
                        // that message is null.
                        showDefaultState()
                    }
                }
            } catch (e: Exception) {
                // Catches exceptions thrown by the stream call itself on the IO thread, then
                // switches to the main thread so the toast and state reset can touch the views.
                Log.e(TAG, "生成角色异常", e)
                withContext(Dispatchers.Main) {
                    FixedToast.showShort(this@CreateAiCharacterActivity, "生成角色异常: ${e.message}")
                    showDefaultState()
                }
            }
        }
    }
}
