package com.example.danmaku.app.service

import android.util.Log

import com.example.danmaku.app.data.model.DanmakuItem

/**
 * 添加 AI 回复弹幕到视图
 */
private suspend fun DanmakuService.addAiReplyDanmaku(danmakuItem: DanmakuItem, aiResponse: String): Int {
    addDanmakuToActiveContainer(danmakuItem)
    
    // The Int result is the byte count that Log.d wrote.
    return Log.d(TAG, "AI回复弹幕已添加到视图: $aiResponse")
}
