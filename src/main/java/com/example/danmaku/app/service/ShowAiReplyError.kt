package com.example.danmaku.app.service

import android.widget.Toast

/**
 * 显示AI回复错误提示
 */
private suspend fun DanmakuService.showAiReplyError(e: Exception) {
    // If e.message is null, the template shows the literal text "null".
    Toast.makeText(
        this,
        "处理AI回复失败: ${e.message}",
        Toast.LENGTH_LONG
    ).show()
}
