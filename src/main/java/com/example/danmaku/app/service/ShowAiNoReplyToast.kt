package com.example.danmaku.app.service

import android.widget.Toast

/**
 * 显示AI未返回内容提示
 */
private suspend fun DanmakuService.showAiNoReplyToast() {
    // Toast needs a thread with a Looper, so call this from the main dispatcher.
    Toast.makeText(this, "AI未返回内容", Toast.LENGTH_SHORT).show()
}
