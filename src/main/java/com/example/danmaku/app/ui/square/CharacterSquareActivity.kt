/*
 * Shows the character square screen: after the base setup it applies the status bar, then sets the
 * square layout and initializes its views.
 */
package com.example.danmaku.app.ui.square

import android.os.Bundle
import com.example.danmaku.R
import com.example.danmaku.app.ui.BaseActivity

class CharacterSquareActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置状态栏
        setupStatusBar()
        
        setContentView(R.layout.activity_character_square)
        initViews()
    }

    private fun initViews() {
        // TODO: 初始化角色广场页面视图
    }
}
