/*
 * Adds the AI reply danmaku to the active container, then logs the reply text.
 */
package com.example.danmaku.app.service

import android.util.Log
import com.example.danmaku.app.data.model.DanmakuItem

/**
 * 添加语音回复弹幕
 */
internal fun DanmakuService.addVoiceReplyDanmaku(danmakuItem: DanmakuItem, aiResponse: String) {
    addDanmakuToActiveContainer(danmakuItem)
    Log.d(TAG, "AI回复弹幕已添加到视图: $aiResponse")
}
