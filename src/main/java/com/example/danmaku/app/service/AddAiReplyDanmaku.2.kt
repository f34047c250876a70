package com.example.danmaku.app.service

import android.util.Log
import com.example.danmaku.app.data.model.DanmakuItem

private suspend fun DanmakuService.addAiReplyDanmaku(
    danmakuItem: DanmakuItem,
    aiResponse: String
): Int {
    addDanmakuToActiveContainer(danmakuItem)
    // The returned Int is the byte count from Log.d.
    return Log.d(TAG, "AI回复弹幕已添加到视图: $aiResponse")
}
