/*
 * Waits 300 ms, then sends the text first as a user danmaku and then as a text danmaku.
 */
package com.example.danmaku.app.service

import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 延迟发送文本弹幕，并在发送后恢复图标
 * 
 * @param text 要发送的文本
 * @param sendButtonIcon 发送按钮图标 ImageView
 */
internal suspend fun DanmakuService.sendDelayedTextDanmaku(text: String, sendButtonIcon: ImageView?) {
    // The finally block restores the icon on the main thread even if the delay is cancelled or a
    // send throws.
    try {
        delay(300)

        // 发送用户文本弹幕
        sendUserInputAsDanmaku(text)

        // 发送文本弹幕
        sendTextDanmaku(text)
    } finally {
        // 恢复为sendnew图标
        withContext(Dispatchers.Main) {
            restoreSendNewIcon(sendButtonIcon)
        }
    }
}
