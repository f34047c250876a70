/*
 * Settings screen: onCreate sets the layout and then initViews wires the rows, where each tapped
 * row starts its own activity on top of this one and the back icon finishes this screen.
 */
package com.example.danmaku.app.ui.main

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout

import com.example.danmaku.R
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.ui.login.PrivacyPolicyActivity
import com.example.danmaku.app.ui.login.UserAgreementActivity

class SettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_settings)
        // Must run after setContentView, because findViewById finds nothing before the layout is
        // set and the setOnClickListener calls would then throw a NullPointerException.
        initViews()
    }

    private fun initViews() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<LinearLayout>(R.id.ll_account_security).setOnClickListener {
            // The intents don't call finish, so pressing back in the opened screen returns here.
            startActivity(Intent(this, AccountSecurityActivity::class.java))
        }
        findViewById<LinearLayout>(R.id.ll_privacy_policy).setOnClickListener {
            startActivity(Intent(this, PrivacyPolicyActivity::class.java))
        }
        findViewById<LinearLayout>(R.id.ll_user_agreement).setOnClickListener {
            startActivity(Intent(this, UserAgreementActivity::class.java))
        }
        findViewById<LinearLayout>(R.id.ll_user_feedback).setOnClickListener {
            // 暂无操作
        }
        findViewById<LinearLayout>(R.id.ll_about_us).setOnClickListener {
            startActivity(Intent(this, AboutUsActivity::class.java))
        }
    }
}
