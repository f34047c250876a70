/*
 * Shows the result of creating an AI clone: name, handle, intro, gender badge and avatar come from
 * Intent extras, with fixed text or stored clone preferences filling any that are missing. All
 * wiring happens once in initViews, which runs after the content view is set. The buttons lead
 * either to the clone chat screen, which closes this one, or to the share screen, which receives
 * the name, handle, intro, avatar URL and a resolved share code under the same extra keys this
 * screen reads.
 */
package com.example.danmaku.app.ui.danmaku

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.example.danmaku.R
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.utils.ClonePreferences
import com.example.danmaku.app.utils.ImageLoader

class AiCloneResultActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        // The layout must be set before initViews, because every findViewById there looks up views
        // in this layout.
        setContentView(R.layout.activity_ai_clone_result)
        initViews()
    }

    private fun initViews() {
        val ivBack = findViewById<ImageView>(R.id.iv_back)
        val ivAvatar = findViewById<ImageView>(R.id.iv_result_avatar)
        val ivGender = findViewById<ImageView>(R.id.iv_result_gender)
        val tvName = findViewById<TextView>(R.id.tv_result_name)
        val tvUsername = findViewById<TextView>(R.id.tv_result_username)
        val tvIntro = findViewById<TextView>(R.id.tv_result_intro)
        val tvIntroExpand = findViewById<TextView>(R.id.tv_intro_expand)
        val btnChat = findViewById<LinearLayout>(R.id.btn_chat_with_clone)
        val btnShare = findViewById<LinearLayout>(R.id.btn_generate_share_code)

        val cloneName = intent.getStringExtra("clone_name") ?: "星辰"
        val cloneUsername = intent.getStringExtra("clone_username") ?: "@xingchen"
        val cloneIntro = intent.getStringExtra("clone_intro") ?: "这是一个示例分身简介，你可以在生成完成后传入真实内容。"
        val avatarUrl = intent.getStringExtra("user_avatar_url")
        val cloneUserId = intent.getStringExtra("clone_user_id")
        // The sex extra takes priority; only when it is absent is the value stored for cloneUserId
        // read, and cloneUserId itself may be null.
        val cloneSex = intent.getStringExtra("clone_sex") ?: ClonePreferences.getMyCloneSex(this, cloneUserId)

        tvName.text = cloneName
        tvUsername.text = cloneUsername
        tvIntro.text = cloneIntro

        // 设置性别图标：女用 girl，男用 boy
        if (cloneSex == "女") {
            ivGender.setImageResource(R.drawable.girl)
            ivGender.visibility = View.VISIBLE
        } else if (cloneSex == "男") {
            ivGender.setImageResource(R.drawable.boy)
            ivGender.visibility = View.VISIBLE
        } else {
            // Any value other than the two exact strings, including null, hides the badge with
            // GONE, so it takes no layout space.
            ivGender.visibility = View.GONE
        }

        // 展开/收起文本
        var isExpanded = false
        val maxLines = 4
        // Length is counted in characters, not rendered lines: a 100-character intro shows the
        // toggle, while an 80-character one does not, even if it wraps past four lines.
        val isIntroLong = cloneIntro.length > 80
        if (isIntroLong) {
            tvIntroExpand.visibility = View.VISIBLE
            tvIntroExpand.text = "展开"
            // Each tap flips the state. The first tap lifts the line limit and shows the collapse
            // label, and the next tap restores 4 lines with an end ellipsis.
            tvIntroExpand.setOnClickListener {
                isExpanded = !isExpanded
                if (isExpanded) {
                    tvIntro.maxLines = Integer.MAX_VALUE
                    tvIntroExpand.text = "收起"
                } else {
                    tvIntro.maxLines = maxLines
                    tvIntro.ellipsize = TextUtils.TruncateAt.END
                    tvIntroExpand.text = "展开"
                }
            }
        }

        if (!avatarUrl.isNullOrBlank()) {
            ImageLoader.loadImage(this, avatarUrl, ivAvatar, R.drawable.avater)
        } else {
            ivAvatar.setImageResource(R.drawable.avater)
        }
        ivAvatar.outlineProvider = ViewOutlineProvider.BACKGROUND
        ivAvatar.clipToOutline = true

        ivBack.setOnClickListener { finish() }
        btnChat.setOnClickListener {
            // 跳转到 AI 克隆对话框
            val intent = Intent(this, AiCloneChatActivity::class.java)
            startActivity(intent)
            // Finishing here means back from the chat screen skips this result page; the share
            // button below does not finish, so back returns here.
            finish()
        }
        btnShare.setOnClickListener {
            val intentIn = intent
            // The share code is resolved in order: the extra first, then the code stored for
            // cloneUserId, then the fixed literal.
            val shareCode = intentIn.getStringExtra("share_code") ?: ClonePreferences.getMyCloneShareCode(this, cloneUserId) ?: "STAR-2024-XK8P"
            val intentOut = Intent(this, AiCloneShareActivity::class.java)
            intentOut.putExtra("clone_name", cloneName)
            intentOut.putExtra("clone_username", cloneUsername)
            intentOut.putExtra("clone_intro", cloneIntro)
            intentOut.putExtra("share_code", shareCode)
            intentOut.putExtra("user_avatar_url", avatarUrl)
            startActivity(intentOut)
        }
    }
}
