/*
 * Shows the privacy policy, with a back arrow that finishes the screen and a text view filled from
 * an HTML string resource.
 */
package com.example.danmaku.app.ui.login

import android.os.Bundle
import android.text.Html
import android.widget.ImageView
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.ui.BaseActivity

class PrivacyPolicyActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_privacy_policy)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        // 设置隐私协议内容
        findViewById<TextView>(R.id.tv_privacy_content).apply {
            // FROM_HTML_MODE_COMPACT turns the resource's markup into styled text and separates
            // block elements with single line breaks.
            text = Html.fromHtml(getString(R.string.privacy_policy_content), Html.FROM_HTML_MODE_COMPACT)
        }
    }
}
