/*
 * Shows a static about page: the back arrow closes the activity, and three contact TextViews are
 * filled with fixed strings set in code instead of being read from the layout or string resources.
 */
package com.example.danmaku.app.ui.main

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.ui.BaseActivity

class AboutUsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_about_us)

        // 返回按钮
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        findViewById<TextView>(R.id.tv_contact_xhs).text = "10000000001"
        findViewById<TextView>(R.id.tv_contact_qq).text = "100000001"
        findViewById<TextView>(R.id.tv_contact_bili).text = "1000000000000001"
    }
}
