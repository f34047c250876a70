package com.example.danmaku.app.service

import android.widget.Toast

/**
 * 显示异常错误提示
 */
private suspend fun DanmakuService.showProcessingError(e: Exception) {
    // A null e.message is printed as the text "null" by the string template.
    Toast.makeText(this, "处理语音内容失败: ${e.message}", Toast.LENGTH_LONG).show()
}
