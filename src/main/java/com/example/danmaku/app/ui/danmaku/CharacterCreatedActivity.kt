/*
 * Shows a confirmation screen for a newly created character. onCreate reads the name and count
 * from Intent extras before initViews binds them to the views, so that order is required. Back
 * returns to AiCharacterManageActivity and the add button opens CreateAiCharacterActivity, and
 * both close this screen.
 */
package com.example.danmaku.app.ui.danmaku

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.example.danmaku.R
import com.example.danmaku.app.ui.BaseActivity

class CharacterCreatedActivity : BaseActivity() {
    
    /**
     * Missing extras fall back to an empty name and a count of 0.
     */
    private var characterName: String = ""
    private var characterContent: String = ""
    private var characterCount: Int = 0
    
    private lateinit var tvCharacterName: TextView
    private lateinit var tvCharacterType: TextView
    private lateinit var switchCharacter: SwitchCompat
    private lateinit var btnAddCharacter: Button
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置状态栏
        setupStatusBar()
        
        setContentView(R.layout.activity_character_created)
        
        // 从 Intent 中获取传递的数据
        characterName = intent.getStringExtra("character_name") ?: ""
        characterContent = intent.getStringExtra("character_content") ?: ""
        characterCount = intent.getIntExtra("character_count", 0)
        
        initViews()
    }
    
    private fun initViews() {
        // 返回按钮
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            // 返回到角色管理页面
            val intent = Intent(this, AiCharacterManageActivity::class.java)
            // Together, these flags reuse an existing management screen in the task, clearing the
            // activities above it, instead of stacking a new copy on top.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            finish()
        }
        
        // 角色信息
        tvCharacterName = findViewById(R.id.tv_character_name)
        tvCharacterType = findViewById(R.id.tv_character_type)
        switchCharacter = findViewById(R.id.switch_character)
        
        // 设置角色信息
        tvCharacterName.text = characterName
        // A count of 3, for example, displays "已选择 3 个角色".
        tvCharacterType.text = "已选择 $characterCount 个角色"
        // The switch always starts checked, and no listener is attached to it here.
        switchCharacter.isChecked = true
        
        // 添加新角色按钮
        btnAddCharacter = findViewById(R.id.btn_add_character)
        btnAddCharacter.setOnClickListener {
            startActivity(Intent(this, CreateAiCharacterActivity::class.java))
            // Finishing here keeps this screen from reappearing when the user backs out of the
            // creation screen.
            finish()
        }
    }
}
