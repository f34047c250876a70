/*
 * Restyles the send button after each text change. Non-empty text gets white lettering and the
 * active background, while empty or null text gets grey #666666 lettering and the plain
 * background. Only afterTextChanged acts; the other two callbacks do nothing.
 */
package com.example.danmaku.app.service

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import com.example.danmaku.R

/**
 * 发送按钮文本监听器
 * 监听输入框文本变化并更新发送按钮的样式
 */
class SendButtonTextWatcher(private val sendButton: Button) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    
    override fun afterTextChanged(s: Editable?) {
        if (s != null && s.length > 0) {
            sendButton.setTextColor(Color.WHITE)
            sendButton.setBackgroundResource(R.drawable.send_button_active_background)
        } else {
            sendButton.setTextColor(Color.parseColor("#666666"))
            sendButton.setBackgroundResource(R.drawable.send_button_background)
        }
    }
}
