/*
 * Shows a list of AI-generated characters and, on confirm, saves them and opens
 * CharacterCreatedActivity. It reads two intent extras in onCreate: keywords, used as the group
 * name, and generated_content, a JSON array of character objects. initViews parses that array to
 * fill the RecyclerView. saveCharacter parses the same raw string a second time and tags each
 * object with gameName. It then appends the array through RolePromptManager and passes it on to
 * CharacterCreatedActivity.
 */
package com.example.danmaku.app.ui.danmaku

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.danmaku.R
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.RolePromptManager
import org.json.JSONArray
import org.json.JSONObject

class ConfirmAiCharacterActivity : BaseActivity() {


    private lateinit var rvGeneratedCharacters: RecyclerView
    private lateinit var characterAdapter: GeneratedCharacterAdapter
    private lateinit var btnCancel: Button
    private lateinit var btnConfirm: Button

    /**
     * Filled from the intent in onCreate before initViews runs, because both initViews and
     * saveCharacter parse these values; a missing extra becomes "".
     */
    private var keywords = ""
    private var generatedContent = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setupStatusBar()

        setContentView(R.layout.activity_confirm_ai_character)

        // 获取传递过来的参数
        keywords = intent.getStringExtra("keywords") ?: ""
        generatedContent= intent.getStringExtra("generated_content") ?: ""

        initViews()
    }

    private fun initViews() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        try {
            // An empty or non-array string throws here, so a toast is shown and the list is not
            // set up; the buttons below are still wired because they come after the try block.
            val charactersJson = JSONArray(generatedContent)
            val characterList = mutableListOf<JSONObject>()

            // 将JSON角色数据添加到列表中
            for (i in 0 until charactersJson.length()) {
                val characterObj = charactersJson.getJSONObject(i)
                characterList.add(characterObj)
            }

            // 初始化角色RecyclerView
            rvGeneratedCharacters = findViewById(R.id.rv_generated_characters)
            rvGeneratedCharacters.layoutManager = LinearLayoutManager(this)
            // An empty keyword falls back to "自定义分组", the same fallback saveCharacter uses for
            // gameName.
            val gameName = keywords.ifEmpty { "自定义分组" }
            // The item callback ignores all three of its arguments, so tapping an item has no
            // effect on what gets saved.
            characterAdapter = GeneratedCharacterAdapter(characterList, gameName) { _, _, _ -> }
            rvGeneratedCharacters.adapter = characterAdapter
        } catch (e: Exception) {
            FixedToast.showShort(this, "解析角色数据失败: ${e.message}")
        }

        btnCancel = findViewById(R.id.btn_cancel)
        btnConfirm = findViewById(R.id.btn_confirm)

        btnCancel.setOnClickListener {
            // 取消生成，关闭当前页面
            finish()
        }

        btnConfirm.setOnClickListener {
            // 保存角色内容并跳转到CharacterCreatedActivity
            saveCharacter()
        }
    }

    private fun saveCharacter() {
        try {
            // This re-parses the raw extra rather than reading the adapter, so every object in the
            // array is saved.
            val charactersJson = JSONArray(generatedContent)
            val selectedCharacters = mutableListOf<JSONObject>()
            
            // 创建临时JSONArray用于保存
            val tempJsonArray = JSONArray()

            // 使用关键词作为gameName
            val gameName = keywords.ifEmpty { "自定义分组" }

            for (i in 0 until charactersJson.length()) {
                val characterObj = charactersJson.getJSONObject(i)
                // 为每个角色添加gameName字段
                val characterWithGameName = JSONObject(characterObj.toString()).apply {
                    put("gameName", gameName)
                }
                selectedCharacters.add(characterWithGameName)
                tempJsonArray.put(characterWithGameName)
            }

            // 没有角色时提示并返回
            if (selectedCharacters.isEmpty()) {
                FixedToast.showShort(this, "请至少选择一个角色")
                return
            }

            // 保存角色内容（追加模式）
            RolePromptManager.appendCustom(this, tempJsonArray.toString())

            // 跳转到角色创建完成页
            val intent = Intent(this, CharacterCreatedActivity::class.java)
            // Passes the raw keywords, which may be empty even though gameName has a fallback.
            intent.putExtra("character_name", keywords)
            intent.putExtra("character_content", tempJsonArray.toString())
            intent.putExtra("character_count", selectedCharacters.size)
            startActivity(intent)

            // Closes this screen so that going back skips it.
            finish()
        } catch (e: Exception) {
            FixedToast.showShort(this, "保存失败: ${e.message}")
        }
    }
}
