package com.example.danmaku.app.service

import android.widget.Toast

/**
 * 显示未收到AI回复提示
 */
private suspend fun DanmakuService.showNoAiReplyToast() {
    // The service itself serves as the Context; the short duration suits a brief notice.
    Toast.makeText(this, "AI未返回内容", Toast.LENGTH_SHORT).show()
}
