/*
 * Shows the user agreement: the user_agreement_content string resource is parsed as HTML in
 * compact mode into tv_user_agreement, and the back icon finishes the activity.
 */
package com.example.danmaku.app.ui.login

import android.os.Bundle
import android.text.Html
import android.widget.ImageView
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.ui.BaseActivity

/**
 * 用户协议页面
 */
class UserAgreementActivity : BaseActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_user_agreement)
        
        val ivBack = findViewById<ImageView>(R.id.iv_back)
        ivBack.setOnClickListener {
            finish()
        }
        
        // 设置用户协议内容
        val tvContent = findViewById<TextView>(R.id.tv_user_agreement)
        // The resource is read as raw markup, so Html.fromHtml below turns its tags into styled
        // text.
        val htmlContent = getString(R.string.user_agreement_content)
        
        // 按HTML格式解析内容
        tvContent.text = Html.fromHtml(htmlContent, Html.FROM_HTML_MODE_COMPACT)
    }
}
